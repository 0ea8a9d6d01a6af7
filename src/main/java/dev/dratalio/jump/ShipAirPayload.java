/*
 * Carries one boolean, `aboard`, to the client; `STREAM_CODEC` writes and reads it as a single
 * BOOL, and `type()` returns the shared `TYPE` registered under the `ship_air` id.
 */
package dev.dratalio.jump;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tells the client whether the player is aboard a ship's air. */
public record ShipAirPayload(boolean aboard) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ShipAirPayload> TYPE =
            new CustomPacketPayload.Type<>(Dratalio.id("ship_air"));

    /**
     * Field accessor for encoding and the canonical constructor for decoding.
     */
    public static final StreamCodec<ByteBuf, ShipAirPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ShipAirPayload::aboard,
                    ShipAirPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
