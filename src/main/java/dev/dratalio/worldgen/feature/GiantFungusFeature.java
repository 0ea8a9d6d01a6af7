/*
 * Grows a giant fungus on sturdy ground. `place` checks room above the origin, draws a stem that
 * drifts from vertical toward the top, and adds buttresses to tall stems. It then builds the cap
 * chosen by `shape` above the stem's final offset. Caps are stacked from `disc` layers, which are
 * filled or ring-shaped and one level thick. `hangUnderRim` adds parasol spots and `bracket` draws
 * tier shelves. Each write first checks `free`, so only air, replaceable blocks and leaves are
 * overwritten.
 */
package dev.dratalio.worldgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * A giant fungus with a leaning stem and a cap whose form is chosen by the {@code shape} field:
 * bell (default), parasol, tiers or button.
 */
public class GiantFungusFeature extends Feature<GiantFungusFeature.Config> {

    /**
     * `gills` and `spots` are optional layers. `shape` is free text, and any value other than
     * parasol, tiers or button builds the bell.
     */
    public record Config(BlockStateProvider stem, BlockStateProvider cap, Optional<BlockStateProvider> gills,
                         Optional<BlockStateProvider> spots, IntProvider height, IntProvider capRadius,
                         String shape) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockStateProvider.CODEC.fieldOf("stem").forGetter(Config::stem),
                BlockStateProvider.CODEC.fieldOf("cap").forGetter(Config::cap),
                BlockStateProvider.CODEC.optionalFieldOf("gills").forGetter(Config::gills),
                BlockStateProvider.CODEC.optionalFieldOf("spots").forGetter(Config::spots),
                IntProvider.codec(3, 40).fieldOf("height").forGetter(Config::height),
                IntProvider.codec(1, 7).fieldOf("cap_radius").forGetter(Config::capRadius),
                Codec.STRING.optionalFieldOf("shape", "bell").forGetter(Config::shape)
        ).apply(i, Config::new));
    }

    public GiantFungusFeature(Codec<Config> codec) {
        super(codec);
    }

    private static boolean free(BlockState s) {
        // Air, replaceable plants and leaves may be overwritten.
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES);
    }

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        Config c = context.config();
        BlockPos origin = context.origin();

        BlockPos ground = origin.below();
        // The block below the origin needs a sturdy top face.
        if (!level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)) {
            return false;
        }
        int h = c.height().sample(random);
        int radius = c.capRadius().sample(random);
        // Rough headroom check for the stem, cap layers and skirt.
        if (origin.getY() + h + radius * 2 + 2 >= level.getMaxBuildHeight()) {
            return false;
        }
        // Only the lowest six stem levels must be free. Higher occupied blocks are simply skipped
        // by `set`.
        for (int y = 0; y < Math.min(h, 6); y++) {
            if (!free(level.getBlockState(origin.above(y)))) {
                return false;
            }
        }

        // The button shape stands straight. Otherwise lean grows with height up to 4 blocks and is
        // scaled by 0.4–1.0; for h 20 that is 1.6–4 blocks.
        float lean = "button".equals(c.shape()) ? 0.0F
                : Math.min(4.0F, h / 5.0F) * (0.4F + random.nextFloat() * 0.6F);
        float angle = random.nextFloat() * ((float) Math.PI * 2.0F);
        float lx = Mth.cos(angle) * lean;
        float lz = Mth.sin(angle) * lean;

        var pos = new BlockPos.MutableBlockPos();
        int px = 0;
        int pz = 0;
        // The offset follows t², so the base stays upright and the bend gathers near the top. With
        // lean 4, h 20 and y 10, the offset is 4 × 0.25 = 1.
        for (int y = 0; y < h; y++) {
            float t = (float) y / h;
            int ox = Math.round(lx * t * t);
            int oz = Math.round(lz * t * t);
            // When the offset shifts, the new column is also filled one level down, so it overlaps
            // the block below.
            if (ox != px || oz != pz) {
                set(level, random, c.stem(), pos.set(origin.getX() + ox, origin.getY() + y - 1, origin.getZ() + oz));
                px = ox;
                pz = oz;
            }
            set(level, random, c.stem(), pos.set(origin.getX() + ox, origin.getY() + y, origin.getZ() + oz));
        }

        // Tall stems get some buttress blocks around the base.
        if (h >= 10) {
            // Each horizontal side has a 75% chance of a buttress, half of them two blocks tall.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (random.nextFloat() < 0.75F) {
                    BlockPos foot = origin.relative(d);
                    set(level, random, c.stem(), foot);
                    if (random.nextBoolean()) {
                        set(level, random, c.stem(), foot.above());
                    }
                }
            }
        }

        // One level above the last stem block, at the stem's final offset.
        BlockPos top = new BlockPos(origin.getX() + px, origin.getY() + h, origin.getZ() + pz);
        switch (c.shape()) {
            case "parasol" -> {
                // Parasol layers: a small crown at +1, a full disc at the top level, and at −1 a
                // rim ring with about half of its edge removed.
                disc(level, random, c.cap(), top, Math.max(1, radius - 2), 1, 0.0F, false);
                disc(level, random, c.cap(), top, radius, 0, 0.0F, false);
                disc(level, random, c.cap(), top, radius, -1, 0.5F, true);
                // Gills fill the inside of the rim ring.
                c.gills().ifPresent(g -> disc(level, random, g, top, radius - 1, -1, 0.0F, false));
                c.spots().ifPresent(sp -> hangUnderRim(level, random, c.cap(), sp, top, radius));
            }
            case "tiers" -> {
                // Bracket shelves down the stem, each turned to the next side.
                int n = 3 + random.nextInt(2);
                int side = random.nextInt(4);
                for (int k = 0; k < n; k++) {
                    // Shelves sit every three levels down from h − 2, and none are placed below
                    // level 3.
                    int y = h - 2 - k * 3;
                    if (y < 3) {
                        break;
                    }
                    // Reuses the stem curve so each shelf is centred on the stem at its level.
                    float t = (float) y / h;
                    BlockPos at = new BlockPos(origin.getX() + Math.round(lx * t * t), origin.getY() + y,
                            origin.getZ() + Math.round(lz * t * t));
                    Direction d = Direction.from2DDataValue((side + k) % 4);
                    // Lower shelves are wider. For n 4 and radius 5, k 0..3 get 4, 4, 5, 5.
                    bracket(level, random, c, at, d, Math.max(2, radius - (n - 1 - k) / 2));
                }
                // A single-block knob tops the stem.
                disc(level, random, c.cap(), top, 1, 0, 0.0F, false);
            }
            case "button" -> {
                // Button: a flat disc with a narrower layer above, and gills under it.
                disc(level, random, c.cap(), top, radius, 0, 0.0F, false);
                if (radius > 1) {
                    disc(level, random, c.cap(), top, radius - 1, 1, 0.0F, false);
                }
                c.gills().ifPresent(g -> disc(level, random, g, top, Math.max(0, radius - 1), -1, 0.0F, false));
            }
            default -> {
                // Bell: shoulders, a crown, and a skirt of rings hanging from the rim.
                disc(level, random, c.cap(), top, Math.max(1, radius - 2), 1, 0.0F, false);
                // The crown is one narrower than the rim disc below it.
                disc(level, random, c.cap(), top, radius - 1, 0, 0.0F, false);
                disc(level, random, c.cap(), top, radius, -1, 0.0F, false);
                // The skirt rings run from −2 down to −radius, so none are drawn when radius is
                // under 2.
                for (int k = 2; k <= radius; k++) {
                    // The lowest ring is ragged.
                    disc(level, random, c.cap(), top, radius, -k, k == radius ? 0.35F : 0.0F, true);
                }
                // Gills fill the inside of the first skirt ring.
                c.gills().ifPresent(g -> disc(level, random, g, top, radius - 1, -2, 0.0F, false));
            }
        }
        return true;
    }

    private static void set(WorldGenLevel level, RandomSource random, BlockStateProvider provider, BlockPos pos) {
        // Occupied blocks keep their state, and the provider is sampled per block.
        if (free(level.getBlockState(pos))) {
            level.setBlock(pos, provider.getState(random, pos), Block.UPDATE_CLIENTS);
        }
    }

    /** A filled disc (or ring) one y level thick around {@code center}. */
    private static void disc(WorldGenLevel level, RandomSource random, BlockStateProvider provider, BlockPos center,
                             int r, int dy, float ragged, boolean ring) {
        var pos = new BlockPos.MutableBlockPos();
        // For r 2, the inside cells have dx² + dz² ≤ 6.25, and the edge band has values above
        // 2.25. A ring of that radius therefore has 12 blocks.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Distance measured to the block's centre.
                float d2 = dx * dx + dz * dz;
                // A block is inside when its centre is within r + 0.5. Radius 0 gives a single
                // block.
                if (d2 > (r + 0.5F) * (r + 0.5F)) {
                    continue;
                }
                // The edge band is the blocks whose centre lies beyond r - 0.5. A ring keeps only
                // this band, and raggedness only removes blocks from it.
                boolean edge = d2 > (r - 0.5F) * (r - 0.5F);
                // A ring keeps only the edge band.
                if (ring && !edge) {
                    continue;
                }
                // Each edge block is dropped with probability `ragged`.
                if (edge && ragged > 0.0F && random.nextFloat() < ragged) {
                    continue;
                }
                set(level, random, provider, pos.setWithOffset(center, dx, dy, dz));
            }
        }
    }

    /**
     * Hang spots two levels below the cap top, under blocks of the cap, each with a one-in-four chance.
     */
    private static void hangUnderRim(WorldGenLevel level, RandomSource random, BlockStateProvider cap,
                                     BlockStateProvider spot, BlockPos top, int r) {
        var pos = new BlockPos.MutableBlockPos();
        // The cap state is sampled once, and only its block type is compared, so provider variants
        // still match.
        BlockState capState = cap.getState(random, top);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Spots sit under cap blocks at level −1, the parasol's rim ring.
                pos.setWithOffset(top, dx, -2, dz);
                if (level.getBlockState(pos.above()).is(capState.getBlock())
                        && free(level.getBlockState(pos)) && random.nextFloat() < 0.25F) {
                    level.setBlock(pos, spot.getState(random, pos), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** One bracket shelf jutting from the stem, with gills under its outer part. */
    private static void bracket(WorldGenLevel level, RandomSource random, Config c, BlockPos at, Direction d, int r) {
        var pos = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Only the half in front of the stem, cut to a circle.
                int front = dx * d.getStepX() + dz * d.getStepZ();
                // Distance is taken to the block's far corner. For r 3 facing east this keeps 5
                // blocks at dx 1 and 3 at dx 2.
                float d2 = (Math.abs(dx) + 0.5F) * (Math.abs(dx) + 0.5F) + (Math.abs(dz) + 0.5F) * (Math.abs(dz) + 0.5F);
                // front ≥ 1 excludes the stem's own row and the half behind it.
                if (front < 1 || d2 > (r + 0.5F) * (r + 0.5F)) {
                    continue;
                }
                set(level, random, c.cap(), pos.setWithOffset(at, dx, 0, dz));
                // Gills appear only under the part two or more blocks out from the stem.
                if (front >= 2) {
                    // Moving pos down is harmless because the next iteration resets it with
                    // setWithOffset.
                    c.gills().ifPresent(g -> set(level, random, g, pos.move(Direction.DOWN)));
                }
            }
        }
    }
}
