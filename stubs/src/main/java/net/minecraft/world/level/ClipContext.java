// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.21.1): a ray cast's segment and what it
// stops at (which block shape, which fluids).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL takes the collision shape here, unlike Minecraft, which uses the visual shape;
        // the entity given to the constructor is ignored too.
        return block == Block.OUTLINE ? state.getShape(level, pos) : state.getCollisionShape(level, pos);
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
            };
        }
    }
}
