package dev.dratalio.print;

import dev.dratalio.Dratalio;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> server: a printer action with its argument (see {@link MatterPrinting}). */
public record PrinterActionPayload(BlockPos pos, String action, String arg) implements CustomPacketPayload {
    /**
     * Registered under the dratalio namespace. Both sides must use the same id.
     */
    public static final Type<PrinterActionPayload> TYPE = new Type<>(Dratalio.id("printer_action"));

    /**
     * The field order here is the wire order: position, action, then argument. Changing it breaks
     * compatibility between client and server.
     */
    public static final StreamCodec<ByteBuf, PrinterActionPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PrinterActionPayload::pos,
            ByteBufCodecs.STRING_UTF8, PrinterActionPayload::action,
            ByteBufCodecs.STRING_UTF8, PrinterActionPayload::arg,
            PrinterActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
