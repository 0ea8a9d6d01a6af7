/*
 * Sends one cruising ship's block model for a lane slot, with its bounds. The block section is
 * delegated to ShipGhostPayload's writeBlocks and readBlocks, so it shares that wire layout and
 * those read limits.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One cruising ship's block model for a slot, with its bounds, sent alongside
 * {@link FlightStatePayload}. Reuses {@link ShipGhostPayload}'s palette +
 * packed-position codec.
 */
public record ShipModelPayload(int slot, BlockPos boundsMin, BlockPos boundsMax,
                               ShipGhostPayload.Blocks blocks) implements CustomPacketPayload {

    public static final Type<ShipModelPayload> TYPE = new Type<>(Dratalio.id("ship_model"));

    public static final StreamCodec<FriendlyByteBuf, ShipModelPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.slot);
                buf.writeBlockPos(p.boundsMin);
                buf.writeBlockPos(p.boundsMax);
                // The block section comes last, after the slot and the two bounds, so the decoder
                // can read the header fields first and then hand the rest to readBlocks.
                ShipGhostPayload.writeBlocks(buf, p.blocks.palette(), p.blocks.positions(), p.blocks.states());
            },
            buf -> new ShipModelPayload(buf.readVarInt(), buf.readBlockPos(), buf.readBlockPos(),
                    ShipGhostPayload.readBlocks(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
