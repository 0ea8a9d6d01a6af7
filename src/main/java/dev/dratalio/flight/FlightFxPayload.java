/*
 * Names a flight effect for the client to play and how many ticks it lasts. The composite codec
 * encodes kind as a UTF-8 string and then ticks as a variable-length int, and rebuilds the record
 * from them in that order; ticks is not range-checked on either side.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Effet de vol à jouer côté client : type et durée en ticks.
 */
public record FlightFxPayload(String kind, int ticks) implements CustomPacketPayload {

    public static final Type<FlightFxPayload> TYPE =
            new Type<>(Dratalio.id("flight_fx"));

    public static final StreamCodec<ByteBuf, FlightFxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, FlightFxPayload::kind,
                    ByteBufCodecs.VAR_INT, FlightFxPayload::ticks,
                    FlightFxPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
