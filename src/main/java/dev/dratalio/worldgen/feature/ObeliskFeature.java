package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;

import dev.dratalio.block.ObeliskAltarBlock;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.Planets;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The Ancient Obelisk: a stepped monolith on a stone plaza, with lozenges of light set into every
 * face, an access shaft in the front face and a chamber holding the altar at its heart. It is
 * aligned to the direction given by {@link Obelisks}. Three fixed blocks make it up - ancient stone,
 * ancient glyph and ancient light - and the open ground under the plaza is filled with the same
 * stone.
 */
public class ObeliskFeature extends Feature<NoneFeatureConfiguration> {
    /** Height above the base up to which the core keeps its width before the cap narrows. */
    private static final int HEIGHT = 44;
    /** Half-width of the plaza around the obelisk. */
    private static final int PLAZA = 7;
    /** How deep a column of stone is laid at most under the plaza to seat the monument. */
    private static final int FOUNDATION = 64;

    /**
     * The light lozenges on the faces, each a {@code {radius, y}} pair: the lozenge's radius and
     * the height of its centre above the base.
     */
    private static final int[][] LOZENGES = {{3, 13}, {2, 21}, {2, 27}, {1, 32}, {1, 36}, {1, 40}};

    public ObeliskFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    /**
     * Half the core's width at height {@code y} above the base: steps of 5, 4 and 3, then the cap
     * narrows by one per block.
     */
    private static int halfWidth(int y) {
        // Gives 5 up to y 3, 4 up to 24 and 3 up to 44. Past that the cap loses one per block: 2
        // at 45, 1 at 46 and 0, a single column, at 47. It never goes below 0.
        if (y <= 3) {
            return 5;
        }
        if (y <= 24) {
            return 4;
        }
        if (y <= HEIGHT) {
            return 3;
        }
        return Math.max(0, 3 - (y - HEIGHT));
    }

    /**
     * Maps local offsets to world ones: du runs along side and dv along front, so positive dv lies
     * toward the front face. It returns pos itself, reset, so the result holds only until the next
     * call.
     */
    private static BlockPos.MutableBlockPos at(BlockPos.MutableBlockPos pos, int cx, int y, int cz,
                                               Direction side, Direction front, int du, int dv) {
        return pos.set(cx + side.getStepX() * du + front.getStepX() * dv, y,
                cz + side.getStepZ() * du + front.getStepZ() * dv);
    }

    /** Writes only where features may replace the existing block. */
    private static void set(WorldGenLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockState(pos).is(BlockTags.FEATURES_CANNOT_REPLACE)) {
            return;
        }
        // UPDATE_CLIENTS alone sends the change to clients but gives neighbours no block update.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /**
     * Whether a state counts as solid ground: not air, fluid, replaceable, leaves or logs, and it
     * blocks motion.
     */
    private static boolean isGround(BlockState state) {
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.canBeReplaced()
                && !state.is(BlockTags.LEAVES)
                && !state.is(BlockTags.LOGS)
                && state.blocksMotion();
    }

    /**
     * The level the plaza is laid at: one above the median ground height of a 3x3 sample around
     * the centre, but never below the top of any fluid found above the ground.
     */
    private static int baseHeight(WorldGenLevel level, int cx, int cz) {
        var tops = new int[9];
        int waterTop = Integer.MIN_VALUE;
        int i = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // A 3x3 grid spaced 6 apart, so the corner samples at ±6 lie inside the ±7 plaza.
        for (int dx = -6; dx <= 6; dx += 6) {
            for (int dz = -6; dz <= 6; dz += 6) {
                int x = cx + dx;
                int z = cz + dz;
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Walks down past air, fluid, plants, leaves and logs to the first ground block,
                // and notes the highest fluid block passed on the way.
                while (y > level.getMinBuildHeight() && !isGround(level.getBlockState(probe.set(x, y, z)))) {
                    if (!level.getBlockState(probe).getFluidState().isEmpty()) {
                        waterTop = Math.max(waterTop, y);
                    }
                    probe.setY(--y);
                }
                tops[i++] = y;
            }
        }
        // After sorting the nine heights, tops[4] is the median, so one or two outlying samples do
        // not move the plaza.
        Arrays.sort(tops);
        // With no fluid, waterTop stays MIN_VALUE and the median wins. With fluid the plaza sits
        // just above it: ground median 62 with water up to 63 gives base 64.
        return Math.max(tops[4] + 1, waterTop + 1);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
        WorldGenLevel level = ctx.level();
        ObeliskDef def = Planets.obeliskIn(level.getLevel().dimension());
        // No obelisk is plotted for this dimension.
        if (def == null) {
            return false;
        }
        int cx = def.x();
        int cz = def.z();

        int base = baseHeight(level, cx, cz);
        // Keeps the finial at base + 48 under the build limit. The lowered base makes base + 50
        // the highest buildable level.
        if (base + HEIGHT + 6 >= level.getMaxBuildHeight()) {
            base = level.getMaxBuildHeight() - HEIGHT - 6 - 1;
        }
        // Gives up within 8 blocks (FOUNDATION / 8) of the world's bottom, also when the clamp
        // above pushed base that low.
        if (base <= level.getMinBuildHeight() + FOUNDATION / 8) {
            return false;
        }

        Direction front = Obelisks.front(def);
        // side is the monument's local x axis and front its local z axis.
        Direction side = front.getClockWise();

        BlockState stone = DratalioBlocks.ANCIENT_STONE.get().defaultBlockState();
        BlockState glyph = DratalioBlocks.ANCIENT_GLYPH.get().defaultBlockState();
        BlockState light = DratalioBlocks.ANCIENT_LIGHT.get().defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        var pos = new BlockPos.MutableBlockPos();

        // ----- plaza: fill under the footprint down to solid earth, clear the ground above it -----
        for (int du = -PLAZA; du <= PLAZA; du++) {
            for (int dv = -PLAZA; dv <= PLAZA; dv++) {
                int x = cx + side.getStepX() * du + front.getStepX() * dv;
                int z = cz + side.getStepZ() * du + front.getStepZ() * dv;
                // The outermost square of the 15x15 plaza becomes a glyph border.
                boolean ring = Math.abs(du) == PLAZA || Math.abs(dv) == PLAZA;
                // Fills downward until solid ground, at most 64 blocks deep, and never at the
                // world's lowest level.
                for (int y = base - 1; y >= base - FOUNDATION && y > level.getMinBuildHeight(); y--) {
                    pos.set(x, y, z);
                    if (isGround(level.getBlockState(pos))) {
                        break;
                    }
                    set(level, pos, stone);
                }
                set(level, pos.set(x, base, z), ring ? glyph : stone);
                // Clears up to base + 14 (HEIGHT / 3). The core is built afterwards, so its stone
                // goes into this cleared space.
                for (int y = base + 1; y <= base + HEIGHT / 3; y++) {
                    pos.set(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        set(level, pos, air);
                    }
                }
            }
        }

        // ----- monolith: a solid stepped core -----
        for (int y = 1; y <= HEIGHT + 3; y++) {
            int reach = halfWidth(y);
            for (int du = -reach; du <= reach; du++) {
                for (int dv = -reach; dv <= reach; dv++) {
                    set(level, at(pos, cx, base + y, cz, side, front, du, dv), stone);
                }
            }
        }

        // Finial light, just above the cap.
        set(level, at(pos, cx, base + HEIGHT + 4, cz, side, front, 0, 0), light);

        // Lozenges of light set into the outer layer of each of the four faces.
        for (Direction face : new Direction[] {front, front.getOpposite(), side, side.getOpposite()}) {
            // across runs along the face, perpendicular to its outward direction.
            Direction across = face.getClockWise();
            for (int[] lozenge : LOZENGES) {
                int radius = lozenge[0];
                int centerY = lozenge[1];
                for (int dy = -radius; dy <= radius; dy++) {
                    int y = base + centerY + dy;
                    int drop = Math.abs(dy);
                    // visible is the core's half-width at this row, so each light replaces the
                    // outermost block of the face.
                    int visible = halfWidth(centerY + dy);
                    // A diamond: each row is one block narrower on each side per block away from
                    // the centre row.
                    for (int du = -(radius - drop); du <= radius - drop; du++) {
                        // Keeps lozenges off the corner columns. For example {3, 13} spans rows
                        // 10-16, where the half-width is 4, so its widest row runs du -3..3.
                        if (Math.abs(du) >= visible) {
                            continue;
                        }
                        pos.set(cx + across.getStepX() * du + face.getStepX() * visible, y,
                                cz + across.getStepZ() * du + face.getStepZ() * visible);
                        set(level, pos, light);
                    }
                }
            }
        }

        // ----- the chamber at the heart (y 1-7), its floor ringed with glyphs -----
        for (int du = -3; du <= 3; du++) {
            // Floor cells with one offset at ±2 and the other within ±2 become glyphs, a ring at
            // distance 2 from the altar; the ±3 edge stays stone. The air cut 7 high leaves walls
            // 2 thick up to y 3 (half-width 5) and 1 thick above (half-width 4). This must run
            // before the altar is set, or the altar would be cleared.
            for (int dv = -3; dv <= 3; dv++) {
                set(level, at(pos, cx, base, cz, side, front, du, dv), Math.abs(du) == 2 || Math.abs(dv) == 2
                        ? (Math.max(Math.abs(du), Math.abs(dv)) == 2 ? glyph : stone) : stone);
                for (int y = 1; y <= 7; y++) {
                    set(level, at(pos, cx, base + y, cz, side, front, du, dv), air);
                }
            }
        }
        // Lights in the chamber's upper corners and in the roof above its centre.
        for (int du : new int[] {-3, 3}) {
            // The corner lights sit in the chamber's top row, inside the cleared space. The roof
            // light replaces core stone at base + 8.
            for (int dv : new int[] {-3, 3}) {
                set(level, at(pos, cx, base + 7, cz, side, front, du, dv), light);
            }
        }
        set(level, at(pos, cx, base + 8, cz, side, front, 0, 0), light);

        // The altar, one block above the floor at the chamber's centre.
        set(level, at(pos, cx, base + 1, cz, side, front, 0, 0),
                DratalioBlocks.OBELISK_ALTAR.get().defaultBlockState());

        // ----- the access shaft, two blocks deep into the front face -----
        for (int dv = 4; dv <= 5; dv++) {
            // dv 4 and 5 are the wall between the chamber, which ends at dv 3, and the face at dv
            // 5 for y 1-3. From y 4 the face is at dv 4, so dv 5 there lies outside the core.
            for (int du = -1; du <= 1; du++) {
                for (int y = 1; y <= 4; y++) {
                    set(level, at(pos, cx, base + y, cz, side, front, du, dv), air);
                }
            }
            // Raise the centre of the mouth by one block.
            set(level, at(pos, cx, base + 5, cz, side, front, 0, dv), air);
        }

        // Glyph bands on the front face either side of the shaft.
        for (int y = 1; y <= 6; y++) {
            // Flanks the 3-wide shaft at du ±2 on the face itself: at dv 5 up to y 3 and dv 4 from
            // y 4.
            int reach = halfWidth(y);
            for (int du : new int[] {-2, 2}) {
                set(level, at(pos, cx, base + y, cz, side, front, du, reach), glyph);
            }
        }

        // ----- a glyph arch over the shaft mouth, with a single light beside the shaft -----
        int mouthY = base + 5;
        // halfWidth(5..8) is 4, so the whole arch lies on the face at dv 4. It forms a pointed
        // outline: ±1 at base + 5, all three at base + 6, ±1 at base + 7 and the centre at base +
        // 8. du 0 is skipped at base + 5, which leaves the raised mouth open.
        for (int du = -1; du <= 1; du++) {
            if (du != 0) {
                set(level, at(pos, cx, mouthY, cz, side, front, du, halfWidth(5)), glyph);
            }
            set(level, at(pos, cx, mouthY + 1, cz, side, front, du, halfWidth(6)), glyph);
            if (du != 0) {
                set(level, at(pos, cx, mouthY + 2, cz, side, front, du, halfWidth(7)), glyph);
            }
        }
        set(level, at(pos, cx, mouthY + 3, cz, side, front, 0, halfWidth(8)), glyph);
        set(level, at(pos, cx, mouthY - 3, cz, side, front, 3, halfWidth(2)), light);

        // ----- a glyph strip in the plaza floor before the front face -----
        for (int du = -2; du <= 2; du++) {
            set(level, at(pos, cx, base, cz, side, front, du, 6), glyph);
        }

        return true;
    }
}
