// Stand-in for net.minecraft.nbt.NbtUtils (Minecraft 1.21.1): block states to and from NBT
// ({Name: id, Properties: {...}}, through BlockState.CODEC and NbtOps).
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag writeBlockState(BlockState state) {
        return (CompoundTag) BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow();
    }

    /** The state the tag names (blocks come from the built-in registry); air when it names none. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        // Ignores blocks; Minecraft looks the name up through it.
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).result().orElseGet(Blocks.AIR::defaultBlockState);
    }
}
