/*
 * Sends a snapshot of an atmospheric ship's flight state to its crew. The record is encoded field
 * by field by a hand-written codec, so the write order and the read order must match exactly. end
 * builds the packet that signals the flight is over.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Atmospheric-ship state for the crew. slot -1 = flight over. */
public record AtmoCrewPayload(
        int slot,
        BlockPos anchor,
        int forward,
        float ox, float oy, float oz,
        float throttle,
        int mode,
        boolean waiting,
        String planet,
        boolean helm,
        boolean toCruise,
        BlockPos boundsMin,
        BlockPos boundsMax,
        float maxSpeed) implements CustomPacketPayload {

    public static final Type<AtmoCrewPayload> TYPE =
            new Type<>(Dratalio.id("atmo_crew"));

    public static final StreamCodec<FriendlyByteBuf, AtmoCrewPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The reader passes values straight to the constructor, and Java evaluates
                        // those arguments left to right. Each write here must therefore sit at the
                        // same position as the record component it fills.
                        buf.writeVarInt(p.slot);
                        buf.writeBlockPos(p.anchor);
                        // forward is written as a single byte: only the low 8 bits are sent and
                        // readByte returns a signed value, so it must fit in -128..127.
                        buf.writeByte(p.forward);
                        buf.writeFloat(p.ox);
                        buf.writeFloat(p.oy);
                        buf.writeFloat(p.oz);
                        buf.writeFloat(p.throttle);
                        // mode shares the single-byte encoding and the same -128..127 range as
                        // forward.
                        buf.writeByte(p.mode);
                        buf.writeBoolean(p.waiting);
                        buf.writeUtf(p.planet);
                        buf.writeBoolean(p.helm);
                        buf.writeBoolean(p.toCruise);
                        buf.writeBlockPos(p.boundsMin);
                        buf.writeBlockPos(p.boundsMax);
                        buf.writeFloat(p.maxSpeed);
                    },
                    buf -> new AtmoCrewPayload(
                            buf.readVarInt(), buf.readBlockPos(), buf.readByte(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readByte(), buf.readBoolean(),
                            buf.readUtf(), buf.readBoolean(), buf.readBoolean(),
                            buf.readBlockPos(), buf.readBlockPos(), buf.readFloat()));

    /** The end-of-flight packet (slot -1); toCruise marks a hand-over to cruise. */
    public static AtmoCrewPayload end(BlockPos anchor, boolean toCruise) {
        // Apart from slot -1, anchor and toCruise, every field is filler: forward is 2, numbers
        // are zero, flags are false, the planet is empty and both bounds are BlockPos.ZERO. This
        // keeps the fixed layout fully encodable.
        return new AtmoCrewPayload(-1, anchor, 2, 0f, 0f, 0f, 0f, 0, false, "",
                false, toCruise, BlockPos.ZERO, BlockPos.ZERO, 0f);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
