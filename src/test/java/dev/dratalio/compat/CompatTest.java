/*
 * Tests how the mod works with Distant Horizons and Iris by running an Example game and firing
 * Distant Horizons API events directly. A BeforeAll step starts the Distant Horizons side once,
 * with the "dratalio.mods" property briefly set to "distanthorizons". Each test then gets its own
 * Example game. The LOD test loads levels through a LevelWrapper and a level-load event to see
 * which levels get a world generator override, then reads the generated columns back as layer
 * strings. The render test moves the player, renders a frame and checks the fog, cloud and depth
 * handlers. The last two tests need a different start-up state, so they load the mod's classes
 * again in a separate URLClassLoader and run Supplier classes inside it, putting the system
 * properties back in finally blocks.
 */
package dev.dratalio.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiDistantGeneratorMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiLevelType;
import com.seibel.distanthorizons.api.interfaces.override.worldGenerator.IDhApiWorldGenerator;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeFogRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeGenericObjectRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiLevelLoadEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiFogRenderParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import dev.dratalio.ClientConfig;
import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.JumpTerminalRenderer;
import dev.dratalio.compat.dh.DhCompat;
import dev.dratalio.example.Example;
import dev.dratalio.flight.Cruise;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the mod hands Distant Horizons and what it reads from Iris, with each mod loaded. */
class CompatTest {
    /**
     * System property that lists the loaded mods. Every test that changes it first saves the old
     * value and afterwards restores it, or clears it if it was unset, so later tests see the
     * original.
     */
    static final String MODS = "dratalio.mods";
    Example game;

    /** The mod's start with Distant Horizons loaded: the same call Dratalio's constructor makes. */
    @BeforeAll
    static void withDistantHorizons() {
        Example.load();
        // The old value is kept for the finally block. When it is null the property is cleared
        // rather than set, because System.setProperty rejects a null value.
        String mods = System.getProperty(MODS);
        System.setProperty(MODS, "distanthorizons");
        try {
            // Runs while the property names only "distanthorizons", so the Distant Horizons path
            // is taken whatever the property held before.
            DistantHorizons.init(true);
        } finally {
            if (mods == null) System.clearProperty(MODS); else System.setProperty(MODS, mods);
        }
    }

    @BeforeEach
    void start() {
        // A new game before every test, so blocks and players placed by one test do not leak into
        // the next.
        game = new Example("Compat", true);
    }

    /**
     * Looks a mod dimension up by its path under the mod's id. MinecraftServer.getLevel returns
     * null for a key it does not know.
     */
    ServerLevel level(String dim) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
    }

    /**
     * Wraps the level the way Distant Horizons would see it and fires the load event, so the mod's
     * listeners can register a generator. The returned wrapper is the key that
     * worldGenOverrides.get is asked with.
     */
    static DhApi.LevelWrapper loaded(ServerLevel level, EDhApiLevelType type) {
        DhApi.LevelWrapper wrapper = new DhApi.LevelWrapper(level, type);
        DhApi.events.fireAllEvents(DhApiLevelLoadEvent.class, new DhApiLevelLoadEvent.EventParam(wrapper));
        return wrapper;
    }

    /** The data points of column (x, z) of an 8-block detail LOD of the chunks from 0, 0. */
    static List<DhApiTerrainDataPoint> lod(IDhApiWorldGenerator generator, int x, int z) throws Exception {
        DhApi.FullDataSource out = new DhApi.FullDataSource(4);
        // The trailing get() blocks until the generation future completes, so the column is filled
        // before it is read. The result callback does nothing because the output goes into out.
        generator.generateLod(0, 0, 0, 0, (byte) 3, out, EDhApiDistantGeneratorMode.FEATURES, ForkJoinPool.commonPool(), r -> { }).get();
        return out.getColumn(x, z);
    }

    /**
     * Turns a column into space-separated "bottom-top:block/skylight" tokens, so one assertEquals
     * checks every layer in order. For example, a single air point from 0 to 2048 with sky light 0
     * gives "0-2048:minecraft:air/0".
     */
    static String layers(List<DhApiTerrainDataPoint> column) {
        return String.join(" ", column.stream().map(p -> p.bottomYBlockPos + "-" + p.topYBlockPos + ":"
            + p.blockStateWrapper.getSerialString() + "/" + p.skyLightLevel).toList());
    }

    /**
     * Fills the 8 by 8 area x 8..15, z 8..15 from y0 to y1 inclusive. With 8-block columns this
     * lands wholly in column (1, 1) and leaves column (0, 0) empty. Flag 2 sends the change to
     * clients without neighbour updates.
     */
    static void fill(ServerLevel level, int y0, int y1) {
        for (int x = 8; x < 16; x++) for (int z = 8; z < 16; z++) for (int y = y0; y <= y1; y++) {
            level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
        }
    }

    @Test
    void lodGeneratorsTakeOverSpaceAndIslandPlanetsKeepingFloatingIslands() throws Exception {
        ServerLevel space = level("space_helios");
        // Only server levels get the override; a client-level wrapper of the same space dimension
        // stays null.
        assertNull(DhApi.worldGenOverrides.get(loaded(space, EDhApiLevelType.CLIENT_LEVEL)), "client levels keep DH's own");
        // These three planets are expected to keep Distant Horizons' own generator.
        for (String dim : new String[] {"terra", "cryos", "true_abyss"}) {
            assertNull(DhApi.worldGenOverrides.get(loaded(level(dim), EDhApiLevelType.SERVER_LEVEL)), dim);
        }

        IDhApiWorldGenerator spaceLod = DhApi.worldGenOverrides.get(loaded(space, EDhApiLevelType.SERVER_LEVEL));
        // The 21 stone layers at y 0..20 come back as 20 rock layers from 1024 to 1044 plus one
        // cendril layer up to 1045. In other words the column sits 1024 above block y, and its top
        // layer is swapped for the crust.
        fill(space, 0, 20);
        assertEquals("0-1024:minecraft:air/0 1024-1044:dratalio:asteroid_rock/0 1044-1045:dratalio:cendril/0 1045-2048:minecraft:air/0",
            layers(lod(spaceLod, 1, 1)), "an asteroid of rock under a cendril crust");
        assertEquals("0-2048:minecraft:air/0", layers(lod(spaceLod, 0, 0)), "empty space");
        // Index 1 is the rock layer, the second point of the column; its biome is read as the
        // void.
        assertEquals("minecraft:the_void", lod(spaceLod, 1, 1).get(1).biomeWrapper.getSerialString());

        ServerLevel aqualis = level("aqualis");
        IDhApiWorldGenerator islands = DhApi.worldGenOverrides.get(loaded(aqualis, EDhApiLevelType.SERVER_LEVEL));
        // Two slabs at y 50..80 and y 100..110. In the expected string they appear 64 higher: 50 +
        // 64 = 114 and 80 + 64 + 1 = 145, then 164 to 175. Each slab becomes stone, three sand
        // layers and a pearl sand top that carries sky light 15.
        fill(aqualis, 50, 80);
        fill(aqualis, 100, 110);
        assertEquals("0-114:minecraft:air/15 114-141:minecraft:stone/0 141-144:minecraft:sand/0 144-145:dratalio:pearl_sand/15 "
                + "145-164:minecraft:air/15 164-171:minecraft:stone/0 171-174:minecraft:sand/0 174-175:dratalio:pearl_sand/15 175-384:minecraft:air/15",
            layers(lod(islands, 1, 1)), "both islands, the floating one kept whole");
    }

    @Test
    void dhRenderHandlersFollowTheSkyTheCloudsAndTheCruiseLane() {
        game.player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // Shared fog settings. Its far fog max thickness reads back as 0.8, the value the handler
        // scales by the air left at the player's height.
        DhApiFogRenderParam fog = new DhApiFogRenderParam(0.2f, 0.8f, 0.4f, 1.0f);
        DhApiBeforeFogRenderEvent.EventParam fogParam;

        fly("terra", 0, 70);
        // A new param is built for each firing and read back afterwards, because the handlers
        // write their changes into the param they are given.
        fogParam = new DhApiBeforeFogRenderEvent.EventParam(fog);
        // The result is true when a handler cancelled the render. Here it is false, so Distant
        // Horizons' fog stays; on Cryos and in space it is true and no fog is drawn.
        assertFalse(DhApi.events.fireAllEvents(DhApiBeforeFogRenderEvent.class, fogParam));
        assertEquals(0.8f, fogParam.getFogRenderParam().getFarFogMaxThickness(), "full air keeps DH's fog");
        assertFalse(clouds("DistantHorizons", "Clouds"), "Terra keeps its clouds");

        // At y 585 the far fog is expected at 0.4, which is 0.8 scaled by the half of the air
        // still above.
        fly("terra", 0, 585);
        fogParam = new DhApiBeforeFogRenderEvent.EventParam(fog);
        assertFalse(DhApi.events.fireAllEvents(DhApiBeforeFogRenderEvent.class, fogParam));
        assertEquals(0.4f, fogParam.getFogRenderParam().getFarFogMaxThickness(), 0.01f, "half way up the air thins the fog by half");
        assertEquals(0.5f, fogParam.getFogRenderParam().getHeightFogMaxThickness(), 0.01f);

        // Cryos has no air, so both the fog event and the cloud object are cancelled.
        fly("cryos", 0, 70);
        assertTrue(DhApi.events.fireAllEvents(DhApiBeforeFogRenderEvent.class, new DhApiBeforeFogRenderEvent.EventParam(fog)), "no air, no fog");
        assertTrue(clouds("distanthorizons", "clouds"), "no air, no clouds");
        // Other generic objects, such as beacons, are still drawn without air.
        assertFalse(clouds("distanthorizons", "beacons"));

        DhApiMat4f dhProjection = projection();
        // The real render proxy is saved here and put back in finally, so no other test sees the
        // stub.
        IDhApiRenderProxy none = DhApi.Delayed.renderProxy;
        // The stub reports depth texture id 7 and a 0..1 depth range, which the LodDepth of this
        // frame is then expected to carry.
        DhApi.Delayed.renderProxy = new IDhApiRenderProxy() {
            public DhApiResult<Integer> getDhDepthTextureGlId() { return DhApiResult.createSuccess(7); }
            public EDhApiDepthRange getDepthRange() { return EDhApiDepthRange.ZERO_TO_POS_ONE; }
        };
        try {
            fly("space_helios", 5000, 64);
            assertTrue(DhApi.events.fireAllEvents(DhApiBeforeFogRenderEvent.class, new DhApiBeforeFogRenderEvent.EventParam(fog)), "space");
            // Starts a new frame. The LodDepth is captured by the before-render event of that same
            // frame.
            DistantHorizons.nextFrame();
            assertFalse(DhApi.events.fireAllEvents(DhApiBeforeRenderEvent.class, new DhApiRenderParam(dhProjection)));
            DistantHorizons.LodDepth depth = DhCompat.lodDepth();
            assertNotNull(depth, "the LOD depth of this frame");
            assertEquals(7, depth.texture());
            assertTrue(depth.zeroToOne());
            // projection() handed Distant Horizons a transposed matrix in row order, so the
            // captured inverse is compared with the plain JOML perspective inverted, within 1e-3.
            Matrix4f expected = new Matrix4f().setPerspective(1.2f, 1.5f, 0.1f, 4096f).invert();
            assertTrue(depth.projInverse().equals(expected, 1e-3f), () -> depth.projInverse() + " vs " + expected);
            // Another frame begins with no render event, so the previous frame's depth must not be
            // returned.
            DistantHorizons.nextFrame();
            assertNull(DhCompat.lodDepth(), "a stale frame is never handed over");

            // Inside the cruise lane the before-render event is cancelled and no depth is
            // recorded.
            fly("space_helios", Cruise.LANE_X, 64);
            assertTrue(DhApi.events.fireAllEvents(DhApiBeforeRenderEvent.class, new DhApiRenderParam(dhProjection)), "no LOD while cruising");
            assertNull(DhCompat.lodDepth());
        } finally {
            DhApi.Delayed.renderProxy = none;
        }
    }

    void fly(String dim, double x, double y) {
        // The half-block offsets put the player at the centre of the block. Two ticks and a
        // rendered frame let server and client both take in the new position before any event is
        // fired.
        game.player.teleportTo(level(dim), x + 0.5, y, 0.5, 0, 0);
        game.tick(2);
        game.client.renderFrame();
    }

    /**
     * Returns true when the handlers cancel the named generic object.
     */
    static boolean clouds(String namespace, String path) {
        return DhApi.events.fireAllEvents(DhApiBeforeGenericObjectRenderEvent.class,
            new DhApiBeforeGenericObjectRenderEvent.EventParam(namespace, path));
    }

    /** A perspective projection, in DH's row-order fields. */
    static DhApiMat4f projection() {
        float[] rows = new float[16];
        // JOML's get writes column-major order, so transposing first leaves the rows in order for
        // DhApiMat4f.
        new Matrix4f().setPerspective(1.2f, 1.5f, 0.1f, 4096f).transpose().get(rows);
        return new DhApiMat4f(rows);
    }

    /** A loader that runs the mod's classes, and the host's, afresh. */
    static URLClassLoader fresh() throws Exception {
        List<URL> path = new java.util.ArrayList<>();
        // Every class path entry is listed, and the parent is the platform loader, not the test's
        // loader. As a result the game, mod and test classes are defined again with empty static
        // state, while JDK types such as Supplier stay shared.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(Path.of(entry).toUri().toURL());
        return new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
    }

    /** Distant Horizons is fixed at the mod's start, so an older API (6.2) is tried on a game started afresh: it is refused. */
    @Test
    void anOlderDistantHorizonsApiIsRefusedAtTheStart() throws Exception {
        String mods = System.getProperty(MODS);
        System.setProperty(MODS, "distanthorizons");
        // Both properties are set before the fresh loader defines any class, so the mod's start-up
        // reads them.
        System.setProperty("dratalio.dh.api", "6.2");
        try (URLClassLoader fresh = fresh()) {
            // SpaceLod is built through the fresh loader and is only cast to Supplier. Its class
            // in that loader is a different class from the test's SpaceLod, but Supplier comes
            // from the shared platform loader.
            assertEquals(false, ((Supplier<?>) fresh.loadClass(SpaceLod.class.getName()).getConstructor().newInstance()).get(),
                "space keeps DH's own LOD generator");
        } finally {
            System.clearProperty("dratalio.dh.api");
            if (mods == null) System.clearProperty(MODS); else System.setProperty(MODS, mods);
        }
    }

    /** Run in a fresh loader: the game starts, DH loads space; whether Dratalio's LOD generator took it over. */
    public static final class SpaceLod implements Supplier<Boolean> {
        /**
         * Runs inside the fresh loader, so DhApi and Dratalio here are the freshly started copies.
         * The result is whether space got an override.
         */
        public Boolean get() {
            Example game = new Example("Elder", true);
            ServerLevel space = game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id("space_helios")));
            return DhApi.worldGenOverrides.get(loaded(space, EDhApiLevelType.SERVER_LEVEL)) != null;
        }
    }

    /**
     * Iris is fixed at the mod's start, so this runs the mod's classes afresh with Iris among the loaded mods:
     * the pack state alone, and the pack with the player's shader setting.
     */
    @Test
    void irisStateFollowsThePackAndTheShaderSettingWithIrisLoaded() throws Exception {
        String mods = System.getProperty(MODS);
        System.setProperty(MODS, "iris");
        try (URLClassLoader fresh = fresh()) {
            Class<?> iris = fresh.loadClass(Iris.class.getName());
            // The static field is read by reflection and set is called through Object, because
            // ClientConfig in the fresh loader is not the test's ClientConfig.
            Object setting = fresh.loadClass(ClientConfig.class.getName()).getField("SHADER_COMPAT").get(null);
            Method set = setting.getClass().getMethod("set", Object.class);

            // Before the pack property is set, no pack is reported in use.
            assertEquals(false, call(iris, "packInUse"));
            System.setProperty("dratalio.iris.pack", "true");
            assertEquals(true, call(iris, "packInUse"));
            // A pack in use is not active until SHADER_COMPAT is set to true.
            assertEquals(false, call(iris, "packActive"), "not without the shader setting");
            set.invoke(setting, true);
            assertEquals(true, call(iris, "packActive"));
            // PanelQueued's field initializer starts its own game in the fresh loader. Both get
            // calls reuse that game.
            Supplier<?> panel = (Supplier<?>) fresh.loadClass(PanelQueued.class.getName()).getConstructor().newInstance();
            // The shadow property makes the render count as the pack's shadow pass, in which no
            // panel is queued.
            System.setProperty("dratalio.iris.shadow", "true");
            assertEquals(false, panel.get(), "no terminal panel in the pack's shadow pass");
            System.clearProperty("dratalio.iris.shadow");
            assertEquals(true, panel.get(), "the panel waits for the pack's merge");
            // No depth copy has been made yet, so the call returns 0.
            assertEquals(0, call(iris, "depthWithoutTranslucents"), "the pack's depth copy is not made yet");
            assertEquals(true, call(iris, "present"), "nothing of Iris failed");
            System.clearProperty("dratalio.iris.pack");
            assertEquals(false, call(iris, "packActive"), "shaders off");
        } finally {
            // Both Iris properties are cleared again here, so a failed assertion midway does not
            // leave them set.
            System.clearProperty("dratalio.iris.pack");
            System.clearProperty("dratalio.iris.shadow");
            if (mods == null) System.clearProperty(MODS); else System.setProperty(MODS, mods);
        }
    }

    /** Run in a fresh loader: a jump terminal drawn under the pack; whether its panel is queued for after the merge. */
    public static final class PanelQueued implements Supplier<Boolean> {
        final Example game = new Example("Panel", true);

        public Boolean get() {
            BlockPos pos = new BlockPos(0, 64, 0);
            // Flag 3 updates neighbours and sends the change to clients, so the client level has
            // the block entity the renderer is given next.
            game.server.overworld().setBlock(pos, DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
            // The terminal is drawn once through a renderer built from the client's models and
            // font. Whether a panel was put aside for later is then read back.
            new JumpTerminalRenderer(new BlockEntityRendererProvider.Context(game.client.getEntityModels(), game.client.font))
                .render((JumpTerminalBlockEntity) game.client.level.getBlockEntity(pos), 0f, new PoseStack(),
                    game.client.renderBuffers().bufferSource(), 0, 0);
            try {
                // hasDeferred is not public and is static, so it is made accessible and invoked
                // with a null receiver. Reflection failures are wrapped because Supplier.get
                // cannot throw checked exceptions.
                Method queued = JumpTerminalRenderer.class.getDeclaredMethod("hasDeferred");
                queued.setAccessible(true);
                return (Boolean) queued.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Invokes a public static no-argument method on a class from the fresh loader, where the
     * methods cannot be called directly.
     */
    static Object call(Class<?> type, String method) throws Exception {
        return type.getMethod(method).invoke(null);
    }
}
