// Stand-in for net.minecraft.world.level.BlockAndTintGetter (Minecraft 1.21.1): a block getter the
// renderer tints with (no tint is computed here).
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
