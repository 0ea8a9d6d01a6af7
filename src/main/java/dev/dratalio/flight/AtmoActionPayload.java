/*
 * Sends a one-shot action request, named by a single string, through a composite codec.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A one-shot action request, named by a string. */
public record AtmoActionPayload(String action) implements CustomPacketPayload {

    public static final Type<AtmoActionPayload> TYPE =
            new Type<>(Dratalio.id("atmo_action"));

    /**
     * The composite writes the string through the accessor and rebuilds the record through its
     * constructor, so any new field needs its own codec/accessor pair here.
     */
    public static final StreamCodec<ByteBuf, AtmoActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AtmoActionPayload::action,
                    AtmoActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
