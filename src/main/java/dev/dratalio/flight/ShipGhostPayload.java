/*
 * Builds a ship's layout from the live world and serializes it for the client. blocks walks
 * ship.blocks(), reads each state from the level, and assigns each distinct state a palette index
 * in first-seen order. It stores each block as an index plus a position packed relative to the
 * terminal. writeBlocks and readBlocks put the palette on the wire as NBT block states, followed
 * by parallel position and index arrays; ShipModelPayload uses the same pair.
 */
package dev.dratalio.flight;

import dev.dratalio.Dratalio;
import dev.dratalio.jump.Ship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block layout of a ship, streamed so the client can render a ghost of it at
 * {@code origin}.
 *
 * <p>Positions ride packed as one {@code int} per block, offset by 128 from the
 * source terminal (so each axis fits a byte).
 */
public record ShipGhostPayload(BlockPos origin, int ticks, float height, boolean rising,
                               boolean crew, List<BlockState> palette,
                               int[] positions, int[] states) implements CustomPacketPayload {

    public static final Type<ShipGhostPayload> TYPE = new Type<>(Dratalio.id("ship_ghost"));

    public static final StreamCodec<FriendlyByteBuf, ShipGhostPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.origin);
                buf.writeVarInt(p.ticks);
                // These header fields must be read back in exactly this order (origin, ticks,
                // height, rising, crew) by the decoder below, before the block section.
                buf.writeFloat(p.height); buf.writeBoolean(p.rising); buf.writeBoolean(p.crew);
                writeBlocks(buf, p.palette, p.positions, p.states);
            },
            buf -> {
                BlockPos origin = buf.readBlockPos();
                int ticks = buf.readVarInt();
                float height = buf.readFloat();
                boolean rising = buf.readBoolean();
                boolean crew = buf.readBoolean();
                // The block section comes last in the buffer, after all header fields.
                Blocks b = readBlocks(buf);
                return new ShipGhostPayload(origin, ticks, height, rising, crew,
                        b.palette(), b.positions(), b.states());
            });

    public static void writeBlocks(FriendlyByteBuf buf, List<BlockState> palette,
                                   int[] positions, int[] states) {
        buf.writeVarInt(palette.size());
        for (BlockState s : palette) buf.writeNbt(NbtUtils.writeBlockState(s));
        buf.writeVarInt(positions.length);
        // states must be at least as long as positions. Each block costs a fixed 4-byte packed
        // position plus a varint palette index.
        for (int i = 0; i < positions.length; i++) { buf.writeInt(positions[i]); buf.writeVarInt(states[i]); }
    }

    public static Blocks readBlocks(FriendlyByteBuf buf) {
        // The palette count taken from the buffer is bounded at 4096 before anything is decoded.
        int n = Math.min(buf.readVarInt(), 4096);
        List<BlockState> palette = new ArrayList<>();
        // Any NBT read that is not a compound, including a null result, is swapped for an empty
        // tag before it is decoded as a block state.
        for (int i = 0; i < n; i++)
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(),
                    buf.readNbt(NbtAccounter.unlimitedHeap()) instanceof CompoundTag c ? c : new CompoundTag()));
        // The block count is bounded at 65536, and both arrays are sized by this bounded count.
        int m = Math.min(buf.readVarInt(), 65536);
        int[] pos = new int[m], st = new int[m];
        for (int i = 0; i < m; i++) { pos[i] = buf.readInt(); st[i] = buf.readVarInt(); }
        return new Blocks(palette, pos, st);
    }

    /** A ship's blocks as palette + packed terminal-relative positions. */
    public static Blocks blocks(Ship ship, ServerLevel level, BlockPos terminal) {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        // Both arrays are sized by ship.size(), so ship.blocks() must yield no more than that many
        // positions.
        int[] pos = new int[ship.size()], st = new int[ship.size()];
        int i = 0;
        for (BlockPos p : ship.blocks()) {
            BlockState s = level.getBlockState(p);
            Integer k = index.get(s);
            // Indices follow first appearance. For example, stone, glass, stone gives the palette
            // [stone, glass] and the states [0, 1, 0].
            if (k == null) { k = palette.size(); palette.add(s); index.put(s, k); }
            // Each offset must lie in -128..127. The & 0xff wraps anything outside, so dx = 130
            // packs as 2 and unpacks as -126.
            pos[i] = pack(p.getX() - terminal.getX(), p.getY() - terminal.getY(), p.getZ() - terminal.getZ());
            st[i++] = k;
        }
        return new Blocks(palette, pos, st);
    }

    /** Pack offsets from the terminal, each biased into an unsigned byte. */
    public static int pack(int dx, int dy, int dz) {
        // Worked example: dx = -1, dy = 0, dz = 5 bias to 127, 128 and 133, giving 0x7F8085.
        return (((dx + 128) & 0xff) << 16) | (((dy + 128) & 0xff) << 8) | ((dz + 128) & 0xff);
    }
    /**
     * Each unpack reverses the bias. unpackX(0x7F8085) takes 0x7F = 127 and subtracts 128, giving
     * -1.
     */
    public static int unpackX(int v) { return ((v >> 16) & 0xff) - 128; }
    public static int unpackY(int v) { return ((v >> 8) & 0xff) - 128; }
    public static int unpackZ(int v) { return (v & 0xff) - 128; }

    /** One ship's layout. */
    public static ShipGhostPayload of(Ship ship, ServerLevel level, BlockPos terminal,
                                      BlockPos origin, int ticks, float height,
                                      boolean rising, boolean crew) {
        Blocks b = blocks(ship, level, terminal);
        return new ShipGhostPayload(origin, ticks, height, rising, crew,
                b.palette(), b.positions(), b.states());
    }

    /** The same layout re-stamped with whether the recipient is a crew member. */
    public ShipGhostPayload forCrew(boolean isCrew) {
        // The new record holds the same palette list and arrays as this one, not copies, so a
        // change to either shows in both.
        return new ShipGhostPayload(origin, ticks, height, rising, isCrew, palette, positions, states);
    }

    /** Shared palette + packed positions, also used by {@link ShipModelPayload}. */
    public record Blocks(List<BlockState> palette, int[] positions, int[] states) {}

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
