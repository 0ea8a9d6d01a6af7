/*
 * Carries one terminal-screen action from client to server: a block position and two UTF-8
 * strings, encoded by STREAM_CODEC and matched by TYPE.
 */
package dev.dratalio.jump;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client to server: an action from the terminal screen, with the terminal's position and an
 * argument.
 */
public record TerminalActionPayload(BlockPos pos, String action, String arg) implements CustomPacketPayload {
    /**
     * Registered id that ties this record to its codec.
     */
    public static final Type<TerminalActionPayload> TYPE =
            new Type<>(Dratalio.id("terminal_action"));

    /**
     * Encodes pos, action, then arg and decodes them in that order into the constructor, so both
     * sides must share this order.
     */
    public static final StreamCodec<ByteBuf, TerminalActionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TerminalActionPayload::pos,
            ByteBufCodecs.STRING_UTF8, TerminalActionPayload::action,
            ByteBufCodecs.STRING_UTF8, TerminalActionPayload::arg,
            TerminalActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
