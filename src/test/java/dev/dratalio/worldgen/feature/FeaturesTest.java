/*
 * Places the mod's world features into the terra dimension of a new Example server started before
 * each test, then checks single blocks. Features come by id from the server's configured and
 * placed feature registries, or in one test straight from JSON through
 * ConfiguredFeature.DIRECT_CODEC. Each test first lays its own stone floor with floor(), because
 * the block checks assume ground at known heights. Placement uses fixed random seeds, so the same
 * shapes come out on every run.
 */
package dev.dratalio.worldgen.feature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.example.Example;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.Planets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod's features, placed through the configured and placed features the server loads from its data. */
class FeaturesTest {
    Example game;
    ServerLevel terra;

    @BeforeEach
    void start() {
        game = new Example("Features", true);
        terra = level("terra");
    }

    ServerLevel level(String dim) {
        // MinecraftServer.getLevel gives null for a dimension the server has not loaded.
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    static void floor(ServerLevel level, int x0, int z0, int x1, int z1, int y) {
        // Fills the inclusive box at height y with stone. Flag 2 sends the change to clients
        // without updating neighbours.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
    }

    static boolean place(ConfiguredFeature<?, ?> feature, ServerLevel level, BlockPos origin) {
        // Seed 7 on every call makes each feature's shape repeat from run to run.
        return feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(7), origin);
    }

    boolean place(String configured, BlockPos origin) {
        return place(game.server.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE).get(Dratalio.id(configured)), terra, origin);
    }

    boolean is(BlockPos pos, Block block) {
        return terra.getBlockState(pos).is(block);
    }

    /** The first block of that kind in the box, or null. */
    BlockPos find(Block block, int x0, int y0, int z0, int x1, int y1, int z1) {
        // Scans upward layer by layer, then by x, then by z, so "first" means lowest first. The
        // spike test relies on this to start its climb at the floor.
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (is(new BlockPos(x, y, z), block)) return new BlockPos(x, y, z);
        }
        return null;
    }

    @Test
    void obeliskRisesThroughItsPlacedFeatureInItsPlottedChunkOnly() {
        ObeliskDef def = Planets.obelisk("terra");
        // A 33 by 33 floor with its top at y 64, so the glyph border expected at 65 and the altar
        // at 66 sit just above it.
        floor(terra, def.x() - 16, def.z() - 16, def.x() + 16, def.z() + 16, 64);
        PlacedFeature obelisk = game.server.registryAccess().registryOrThrow(Registries.PLACED_FEATURE).get(Dratalio.id("obelisk"));
        RandomSource random = RandomSource.create(1);

        // An origin 16 blocks east always lies in the neighbouring chunk, and placement there must
        // draw nothing.
        assertFalse(obelisk.place(terra, terra.getChunkSource().getGenerator(), random, new BlockPos(def.x() + 16, -64, def.z())));
        assertTrue(terra.getBlockState(new BlockPos(def.x(), 66, def.z())).isAir(), "nothing from a neighbouring chunk");
        // Clearing the low four bits rounds down to the chunk corner, negatives included: 37 gives
        // 32 and -5 gives -16.
        BlockPos chunk = new BlockPos(def.x() & ~15, -64, def.z() & ~15);
        for (String other : new String[] {"cryos", "space_helios"}) {
            ServerLevel level = level(other);
            assertFalse(obelisk.place(level, level.getChunkSource().getGenerator(), random, chunk), other + " plots none there");
        }

        assertTrue(obelisk.place(terra, terra.getChunkSource().getGenerator(), random, chunk));
        assertTrue(is(new BlockPos(def.x(), 66, def.z()), DratalioBlocks.OBELISK_ALTAR.get()), "the altar on the chamber floor");
        assertTrue(is(new BlockPos(def.x(), 65 + 48, def.z()), DratalioBlocks.ANCIENT_LIGHT.get()), "the finial light");
        assertTrue(is(new BlockPos(def.x() + 7, 65, def.z() + 7), DratalioBlocks.ANCIENT_GLYPH.get()), "the plaza's glyph border");
    }

    @Test
    void configuredFeaturesGrowOnGroundAndRefuseWhereTheirRulesSay() {
        floor(terra, -60, -30, 60, 30, 64);

        assertTrue(place("boulder", new BlockPos(-45, 65, 0)));
        assertTrue(is(new BlockPos(-45, 65, 0), DratalioBlocks.EMBER_ROCK.get()) && is(new BlockPos(-45, 64, 0), DratalioBlocks.EMBER_ROCK.get()),
            "half buried in the ground");
        // (-45, -60, 0) lies far below the laid floor.
        assertFalse(place("boulder", new BlockPos(-45, -60, 0)), "no room under it at the bottom of the world");

        assertTrue(place("spire", new BlockPos(-15, 65, 0)));
        assertTrue(is(new BlockPos(-15, 70, 0), DratalioBlocks.RIME_STONE.get()) && is(new BlockPos(-15, 76, 0), DratalioBlocks.AMORPHOUS_ICE.get()),
            "a straight pillar with its tip");
        assertTrue(terra.getBlockState(new BlockPos(-15, 77, 0)).isAir());
        assertFalse(place("spire", new BlockPos(-15, 310, 0)), "past the build limit");

        assertTrue(place("pool", new BlockPos(15, 65, 0)));
        assertTrue(terra.getBlockState(new BlockPos(15, 64, 0)).is(Blocks.WATER), "water sunk into the ground");
        // Builds a six-high stone column at z 21, next to the second pool's origin. The pool must
        // refuse to place, and the stone at y 64 must stay undug.
        for (int y = 65; y <= 70; y++) terra.setBlock(new BlockPos(15, y, 21), Blocks.STONE.defaultBlockState(), 2);
        assertFalse(place("pool", new BlockPos(15, 65, 20)), "uneven ground");
        assertTrue(is(new BlockPos(15, 64, 20), Blocks.STONE));

        assertTrue(place("giant_fungus", new BlockPos(45, 65, 0)));
        assertTrue(is(new BlockPos(45, 65, 0), DratalioBlocks.FUNGAL_STEM.get()), "a stem on the ground");
        assertNotNull(find(DratalioBlocks.VIOLET_CAP.get(), 30, 70, -15, 60, 85, 15), "its cap");
        // z 200 lies outside the floor, which spans z -30..30; the later refusals at z 200 rely on
        // the same gap.
        assertFalse(place("giant_fungus", new BlockPos(45, 65, 200)), "nothing sturdy to grow on");

        assertTrue(place("alien_tree", new BlockPos(0, 65, -20)));
        assertTrue(is(new BlockPos(0, 65, -20), DratalioBlocks.VELUNE_STALK.get()), "a stalk on the ground");
        assertNotNull(find(DratalioBlocks.VELUNE_CAP.get(), -8, 70, -28, 8, 80, -12), "its cap");
        assertNotNull(find(DratalioBlocks.GLOW_BULB.get(), -8, 65, -28, 8, 80, -12), "bulbs hanging from its rim");
        assertFalse(place("alien_tree", new BlockPos(0, 65, 200)), "nothing sturdy to grow on");

        assertTrue(place("root_arch", new BlockPos(-40, 65, 20)));
        assertNotNull(find(DratalioBlocks.VELUNE_STALK.get(), -47, 65, 13, -33, 70, 27), "an arch over the ground");
        assertFalse(place("root_arch", new BlockPos(-40, 65, 200)), "no ground at its start");
    }

    @Test
    void abyssSpikesRiseOnlyOutOfDeepFloorsAndJoinAcrossChunks() {
        // Decoded from JSON with chance 1.0 and a 128-block cell, so the deep floor's cell is not
        // skipped by a random roll.
        ConfiguredFeature<?, ?> spike = ConfiguredFeature.DIRECT_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
            "{\"type\":\"dratalio:abyss_spike\",\"config\":{\"state\":{\"Name\":\"minecraft:stone\"},\"cell\":128,\"chance\":1.0,"
                + "\"min_height\":24,\"max_height\":96,\"max_radius\":6}}")).getOrThrow();
        // A deep floor at y 50 over the first 8 by 8 chunks, and a shallower one at y 60 over a
        // square two cells east.
        floor(terra, 0, 0, 127, 127, 50);
        floor(terra, 256, 0, 383, 127, 60);
        int drawn = 0;
        // Places at every chunk corner from -128 to 511 in x and -128 to 255 in z. Only successes
        // inside the deep square's 64 chunks are counted.
        for (int cx = -8; cx < 32; cx++) for (int cz = -8; cz < 16; cz++) {
            if (place(spike, terra, new BlockPos(cx * 16, -64, cz * 16)) && cx >= 0 && cx < 8 && cz >= 0 && cz < 8) drawn++;
        }
        assertTrue(drawn >= 2, "the spike is drawn, clipped, by each chunk it crosses: " + drawn);

        BlockPos at = find(Blocks.STONE, 0, 51, 0, 127, 51, 127);
        assertNotNull(at, "sunk into the deep floor");
        // Climbs the spike. Each step looks one layer up, within 3 blocks either way of the last
        // block found, and stops at the first empty layer.
        for (BlockPos next; (next = find(Blocks.STONE, at.getX() - 3, at.getY() + 1, at.getZ() - 3, at.getX() + 3, at.getY() + 1, at.getZ() + 3)) != null; ) {
            at = next;
        }
        // The climb must reach y 75, 24 layers above its start, without meeting an empty layer.
        assertTrue(at.getY() >= 51 + 24, "a needle rising unbroken up to " + at);
        // Nothing may stand above the y 60 floor, from 61 to 160, across its whole square.
        assertNull(find(Blocks.STONE, 256, 61, 0, 383, 160, 127), "none out of a floor less than six blocks under the sea");
    }
}
