/*
 * Describes one network message that carries a station block model, or part of one, or a removal
 * marker, together with its wire format. Each visible block travels as three entries in three
 * arrays of equal length: a packed beacon-relative offset, an index into the part's own palette,
 * and a byte of face bits. pack, fits and the unpack methods turn offsets into one int and back.
 * The codec writes only the header for a removal and reads the fields back in the same order.
 */
package dev.dratalio.space;

import dev.dratalio.Dratalio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One part of a station model, sent to a client. A model carries a {@code version}; models over
 * {@link #PART_BLOCKS} blocks are split into several parts. {@code parts == 0} marks a model that
 * is gone and should be dropped client-side.
 */
public record StationModelPayload(
        String key, String system, BlockPos beacon, int version, int part, int parts,
        BlockPos min, BlockPos max, List<BlockState> palette,
        int[] positions, int[] states, byte[] masks
) implements CustomPacketPayload {

    public static final Type<StationModelPayload> TYPE =
            new Type<>(Dratalio.id("station_model"));
    /**
     * Upper bound on blocks per part; the decoder also caps both its palette count and its block
     * count at this value.
     */
    public static final int PART_BLOCKS = 16384;

    public static StationModelPayload gone(String key, String system, BlockPos beacon) {
        // Version and part are zero and the body is empty; only key, system and beacon say which
        // model to drop.
        return new StationModelPayload(key, system, beacon, 0, 0, 0,
                BlockPos.ZERO, BlockPos.ZERO, List.of(), new int[0], new int[0], new byte[0]);
    }

    public boolean isGone() {
        return parts == 0;
    }

    /** Beacon-relative packing, 11+10+11 bits; {@link #fits} tells whether an offset can be packed. */
    public static int pack(int dx, int dy, int dz) {
        // Each offset is shifted into a non-negative range and masked. x and z take 11 bits, so
        // -1024..1023 become 0..2047; y takes 10 bits, so -512..511 become 0..1023. For example,
        // pack(0, 0, 0) stores 1024 in bits 21-31, 512 in bits 11-20 and 1024 in bits 0-10, which
        // makes the int negative. unpackX uses an unsigned shift, so it still returns 0. Offsets
        // outside fits wrap: dx = 1024 unpacks as -1024.
        return ((dx + 1024 & 0x7FF) << 21) | ((dy + 512 & 0x3FF) << 11) | (dz + 1024 & 0x7FF);
    }

    public static boolean fits(int dx, int dy, int dz) {
        // These bounds match the bit widths in pack, so any offset that passes here round-trips
        // exactly.
        return dx >= -1024 && dx <= 1023 && dy >= -512 && dy <= 511
                && dz >= -1024 && dz <= 1023;
    }

    public static int unpackX(int p) { return (p >>> 21 & 0x7FF) - 1024; }
    public static int unpackY(int p) { return (p >>> 11 & 0x3FF) - 512; }
    public static int unpackZ(int p) { return (p & 0x7FF) - 1024; }

    public static final StreamCodec<FriendlyByteBuf, StationModelPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, m) -> {
                        buf.writeUtf(m.key);
                        buf.writeUtf(m.system);
                        buf.writeBlockPos(m.beacon);
                        buf.writeVarInt(m.version);
                        buf.writeVarInt(m.part);
                        buf.writeVarInt(m.parts);
                        // A removal ends after the header; the reader tests the same parts field
                        // before it reads anything more.
                        if (m.parts == 0) {
                            return;
                        }
                        buf.writeBlockPos(m.min);
                        buf.writeBlockPos(m.max);
                        buf.writeVarInt(m.palette.size());
                        for (BlockState s : m.palette) {
                            // Each palette state is written as an NBT compound made by NbtUtils.
                            buf.writeNbt(NbtUtils.writeBlockState(s));
                        }
                        buf.writeVarInt(m.positions.length);
                        // One interleaved entry per block; positions.length drives the loop, so
                        // states and masks must be at least that long.
                        for (int i = 0; i < m.positions.length; i++) {
                            buf.writeInt(m.positions[i]);
                            buf.writeVarInt(m.states[i]);
                            buf.writeByte(m.masks[i]);
                        }
                    },
                    buf -> {
                        String key = buf.readUtf();
                        String system = buf.readUtf();
                        BlockPos beacon = buf.readBlockPos();
                        int version = buf.readVarInt();
                        int part = buf.readVarInt();
                        int parts = buf.readVarInt();
                        if (parts == 0) {
                            return gone(key, system, beacon);
                        }
                        BlockPos min = buf.readBlockPos();
                        BlockPos max = buf.readBlockPos();
                        // The count read from the buffer is capped at PART_BLOCKS before the list
                        // is sized.
                        int n = Math.min(buf.readVarInt(), PART_BLOCKS);
                        List<BlockState> palette = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            Tag t = buf.readNbt(NbtAccounter.unlimitedHeap());
                            // A tag that is not a compound is replaced by an empty CompoundTag, so
                            // readBlockState always receives a compound.
                            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(),
                                    t instanceof CompoundTag c ? c : new CompoundTag()));
                        }
                        // The same cap applies to the block count; the three arrays share length
                        // m, matching the writer's interleaved layout.
                        int m = Math.min(buf.readVarInt(), PART_BLOCKS);
                        int[] pos = new int[m];
                        int[] st = new int[m];
                        byte[] masks = new byte[m];
                        for (int i = 0; i < m; i++) {
                            pos[i] = buf.readInt();
                            st[i] = buf.readVarInt();
                            masks[i] = buf.readByte();
                        }
                        return new StationModelPayload(key, system, beacon, version, part, parts,
                                min, max, palette, pos, st, masks);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
