// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft 1.21.1): read access to blocks, block
// entities and fluids, and ray casts against block shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Walks the blocks the segment crosses, in order, and returns the first hit on a block's shape
     * (as the context chooses it) or fluid; a miss at the segment's end otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / d.x, tdy = sy == 0 ? Double.MAX_VALUE : sy / d.y,
                tdz = sz == 0 ? Double.MAX_VALUE : sz / d.z;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - x) : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - y) : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - z) : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Gives up after 4096 blocks and reports a miss, while Minecraft's traversal walks the
        // whole segment.
        for (int steps = 0; steps < 4096; steps++) {
            pos.set(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = hitIn(context.getBlockShape(state, this, pos).toAabbs(), pos, from, to);
            if (context.getFluid().canPick(state.getFluidState())) {
                // Any fluid the context picks counts as a full block here, unlike Minecraft, which
                // clips against the fluid's own shape, lower for shallow fluid.
                BlockHitResult fluidHit = hitIn(java.util.List.of(new AABB(0, 0, 0, 1, 1, 1)), pos, from, to);
                if (fluidHit != null && (hit == null
                        || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(hit.getLocation()))) {
                    hit = fluidHit;
                }
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    /** The nearest entry of the segment into one of the block-local boxes at pos, if any. */
    private static BlockHitResult hitIn(java.util.List<AABB> boxes, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB b = local.move(pos.getX(), pos.getY(), pos.getZ());
            double t0 = 0, t1 = 1;
            Direction face = null;
            double[] o = {from.x, from.y, from.z}, dd = {to.x - from.x, to.y - from.y, to.z - from.z};
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
                    {Direction.NORTH, Direction.SOUTH}};
            boolean ok = true;
            for (int a = 0; a < 3 && ok; a++) {
                if (dd[a] == 0) {
                    if (o[a] < lo[a] || o[a] > hi[a]) ok = false;
                    continue;
                }
                double ta = (lo[a] - o[a]) / dd[a], tb = (hi[a] - o[a]) / dd[a];
                Direction fa = faces[a][0], fb = faces[a][1];
                if (ta > tb) { double t = ta; ta = tb; tb = t; Direction f = fa; fa = fb; fb = f; }
                if (ta > t0) { t0 = ta; face = fa; }
                if (tb < t1) t1 = tb;
                if (t0 > t1) ok = false;
            }
            if (ok && t0 < bestT) {
                bestT = t0;
                Vec3 at = from.add(dd[0] * t0, dd[1] * t0, dd[2] * t0);
                // A segment starting inside a box reports UP here, while Minecraft reports the
                // face opposite the nearest direction of travel.
                boolean inside = face == null;
                best = new BlockHitResult(at, inside ? Direction.UP : face, pos.immutable(), inside);
            }
        }
        return best;
    }
}
