/*
 * Checks how the mod's skies are drawn by running /dratalio commands on an example game, rendering
 * a frame and reading back uniform values from the shaders that RegisterShadersEvent has
 * registered. Each test starts a fresh game with a flying player. Any config value a test changes
 * is restored in a finally block so later tests see the usual setting. The shader pack test starts
 * a second copy of the mod and game in its own class loader and reaches it only through
 * reflection, using the reflective uniform and call helpers at the end.
 */
package dev.dratalio.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dratalio.ClientConfig;
import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.example.Example;
import dev.dratalio.jump.JumpEffectPayload;
import dev.dratalio.space.Comets;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The skies of space and planets, their transitions and sky events, drawn through the mod's shaders. */
class SkyTest {
    private Example game;

    @BeforeEach
    void start() {
        Optional.ofNullable(Minecraft.getInstance()).ifPresent(Minecraft::disconnect);
        game = new Example("Skywatch", true);
        // A flying player stays at the height it is teleported to instead of falling between
        // ticks, so altitude checks read the intended height.
        game.player.getAbilities().mayfly = true;
        game.player.getAbilities().flying = true;
    }

    private void run(String command) {
        // Runs the command as the player, then ticks twice so the dimension change and its packets
        // reach the client before a frame is rendered.
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), command);
        game.tick(2);
    }

    private ServerLevel level(String id) {
        return game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(id)));
    }

    private static float[] uniform(String shader, String name) {
        // Looks the shader up by its name under the dratalio namespace and fails the test if it
        // was never registered; values returns the uniform's current floats.
        return RegisterShadersEvent.registered().stream().filter(s -> s.getName().equals("dratalio:" + shader))
            .findFirst().orElseThrow().safeGetUniform(name).values();
    }

    @Test
    void spaceAndPlanetSkiesAreDrawnThroughTheModShaders() {
        run("/dratalio space terra");
        assertInstanceOf(SpaceEffects.class, game.client.level.effects());
        game.client.renderFrame();
        // The same sky shader carries a different second Style component per system: 1 around
        // terra and 6.3 around aqualis.
        assertEquals(1f, uniform("sky", "Style")[1], 1e-4f);
        run("/dratalio space aqualis");
        game.client.renderFrame();
        assertEquals(6.3f, uniform("sky", "Style")[1], 1e-4f);

        run("/dratalio land aqualis");
        assertInstanceOf(PlanetSkyEffects.class, game.client.level.effects());
        game.player.teleportTo(level("aqualis"), 0, 100, 0, 0, 0);
        game.tick(1);
        game.client.renderFrame();
        // At a height of 100 on aqualis the first Params component is 0 and the fog keeps a blue
        // component; at 900 that component is 1 and the fog turns fully black.
        assertEquals(0f, uniform("atmo_sky", "Params")[0]);
        assertEquals(1f, uniform("atmo_sky", "Params")[1]);
        assertNotEquals(0f, RenderSystem.getShaderFogColor()[2]);
        game.player.teleportTo(level("aqualis"), 0, 900, 0, 0, 0);
        game.tick(1);
        game.client.renderFrame();
        assertEquals(1f, uniform("atmo_sky", "Params")[0]);
        assertArrayEquals(new float[] {0f, 0f, 0f, 1f}, RenderSystem.getShaderFogColor());

        // With the launch altitude lowered to 450, a height of 100 still gives 0. The finally
        // block puts 1000 back even when the assertion fails.
        Config.LAUNCH_ALTITUDE.set(450.0);
        try {
            game.player.teleportTo(level("aqualis"), 0, 100, 0, 0, 0);
            game.tick(1);
            game.client.renderFrame();
            assertEquals(0f, uniform("atmo_sky", "Params")[0], "a low launch altitude leaves the ground under its sky");
        } finally {
            Config.LAUNCH_ALTITUDE.set(1000.0);
        }
    }

    @Test
    void fromSpaceThePlanetIsDrawnUnderASkyOfRealDirections() {
        run("/dratalio space terra");
        game.client.renderFrame();
        // Seen from space, the planet shader's Look uniform points along +Z with a zero fourth
        // component.
        assertArrayEquals(new float[] {0f, 0f, 1f, 0f}, uniform("planet", "Look"));
        for (String dir : List.of("NebulaDir", "GalaxyDir"))
            for (float v : uniform("sky", dir)) assertTrue(Float.isFinite(v), dir);
    }

    @Test
    void forcedMeteorsCrossThePlanetSky() {
        run("/dratalio land terra");
        ServerLevel terra = level("terra");
        game.player.teleportTo(terra, 0, 100, 0, 0, 0);
        // The meteor rolls are keyed on the hash of the planet's name, so this seed reproduces the
        // rolls for terra.
        int seed = "terra".hashCode();
        long day = 0;
        while (SkyEvents.meteor(seed, 0, day, false) != null || SkyEvents.meteor(seed, 300, day, false) != null) day++;
        // Sets the clock to tick 18000 of that day, which is midnight in the Minecraft day cycle.
        terra.setDayTime(day * 24000 + 18000);
        long at = terra.getGameTime() + 5;
        while (SkyEvents.meteor(seed, at + 1f, day, true) == null) at++;
        game.tick((int) (at - terra.getGameTime()));

        game.client.renderFrame();
        // Before the command, MeteorB holds 1, 0, 0, 0, the values seen while no meteor is shown.
        assertArrayEquals(new float[] {1f, 0f, 0f, 0f}, uniform("sky", "MeteorB"));
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), "/dratalio meteors");
        game.client.renderFrame();
        // Recomputes the forced meteor for the same time; elements 3 and 7 must equal the last
        // component of MeteorA and of MeteorB.
        float[] meteor = SkyEvents.meteor(seed, at + 1f, day, true);
        assertEquals(meteor[3], uniform("sky", "MeteorA")[3], 1e-5f);
        assertEquals(meteor[7], uniform("sky", "MeteorB")[3], 1e-5f);
    }

    /** The screen shown on arrival, and the text it draws. */
    private List<String> arrive(String command, Class<?> screen) {
        // Ticks once so the client opens the arrival screen, renders a frame to capture its text,
        // then ticks again.
        game.server.getCommands().performPrefixedCommand(game.player.createCommandSourceStack(), command);
        game.tick(1);
        assertSame(screen, game.client.screen.getClass(), command);
        List<String> text = game.client.renderFrame().drawnText();
        game.tick(1);
        return text;
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    @Test
    void levelChangesBetweenTheModWorldsPaintTheirTransition() {
        // Reaching space from the start gets the plain receiving screen; the following moves
        // between the mod's worlds get the transition screen.
        arrive("/dratalio space terra", ReceivingLevelScreen.class);
        List<String> entry = arrive("/dratalio land terra", LevelTransition.TransitionScreen.class);
        // Landing shows the entry text with the planet's name, going back up shows the ascent text
        // with the system's name, and going to sombra shows the jump text with "???" for the name.
        assertTrue(entry.containsAll(List.of(text("transition.dratalio.entry"), "Terra")), entry::toString);
        List<String> ascent = arrive("/dratalio space terra", LevelTransition.TransitionScreen.class);
        assertTrue(ascent.containsAll(List.of(text("transition.dratalio.ascent"), "Helios")), ascent::toString);
        List<String> jump = arrive("/dratalio space sombra", LevelTransition.TransitionScreen.class);
        assertTrue(jump.containsAll(List.of(text("transition.dratalio.jump"), "???")), jump::toString);

        // With level transitions turned off, landing falls back to the plain receiving screen; the
        // setting is switched back on in finally.
        ClientConfig.LEVEL_TRANSITIONS.set(false);
        try {
            arrive("/dratalio land terra", ReceivingLevelScreen.class);
        } finally {
            ClientConfig.LEVEL_TRANSITIONS.set(true);
        }
        // Leaving the TrueAbyss level shows that level's black screen instead of a transition.
        game.player.teleportTo(game.server.getLevel(TrueAbyss.LEVEL), 0, 100, 0, 0, 0);
        game.tick(2);
        arrive("/dratalio space terra", TrueAbyssClient.BlackScreen.class);
    }

    @Test
    void aTeleportIsEasedIntoTheViewAndACometRefusalShakesIt() throws InterruptedException {
        // Both effects start off, so the first teleport and frame set the camera without easing;
        // the view transition is turned on only after that frame.
        ClientConfig.WAKE_UP.set(false);
        ClientConfig.VIEW_TRANSITION.set(false);
        try {
            ServerLevel overworld = game.server.overworld();
            game.player.teleportTo(overworld, 0, 100, 0, 0, 0);
            game.tick(1);
            game.client.renderFrame();
            ClientConfig.VIEW_TRANSITION.set(true);
            game.client.renderFrame();
            // A one-block move that turns the player to yaw 90 shows the new yaw at once.
            game.player.teleportTo(overworld, 0, 100, 1, 90, 0);
            game.tick(1);
            game.client.renderFrame();
            assertEquals(90f, game.client.gameRenderer.getMainCamera().getYRot(), 1e-3f);
            // After a 50-block move with yaw 0, the camera still points past 45 degrees: the turn
            // back from 90 is eased over frames.
            game.player.teleportTo(overworld, 50, 100, 1, 0, 0);
            game.tick(1);
            game.client.renderFrame();
            assertTrue(game.client.gameRenderer.getMainCamera().getYRot() > 45f);
            // Turning the transition off snaps the camera to the player's yaw of 0 on the next
            // frame.
            ClientConfig.VIEW_TRANSITION.set(false);
            game.client.renderFrame();
            assertEquals(0f, game.client.gameRenderer.getMainCamera().getYRot(), 1e-3f);

            assertEquals(0f, game.client.gameRenderer.getMainCamera().getRoll());
            PacketDistributor.sendToPlayer(game.player, new Comets.RefusalPayload(70));
            // The test waits real time before rendering, and then expects the camera to roll from
            // the refusal shake.
            Thread.sleep(300);
            game.client.renderFrame();
            assertNotEquals(0f, game.client.gameRenderer.getMainCamera().getRoll());
        } finally {
            ClientConfig.WAKE_UP.set(true);
            ClientConfig.VIEW_TRANSITION.set(true);
        }
    }

    @Test
    void aJumpWrapsTheShipInTheBeyondSky() {
        run("/dratalio space terra");
        PacketDistributor.sendToPlayer(game.player, new JumpEffectPayload(0, 400, 40f, "Vesta", 0f, 0f, 2f,
            game.player.getX(), game.player.getY(), game.player.getZ(), 6f, 0, "vesta"));
        game.client.renderFrame();
        // During the jump, the beyond shader's Axis uniform points along +Z.
        assertArrayEquals(new float[] {0f, 0f, 1f}, uniform("beyond", "Axis"));
    }

    /** Iris is fixed at the mod's start, so the mod runs afresh with Iris loaded and a shader pack in use. */
    @Test
    void underAShaderPackTheSpaceSkyIsCompositedOverTheFrame() throws Exception {
        // Keeps the current value of dratalio.mods so the finally block can restore it or clear it
        // if it was unset.
        String mods = System.getProperty("dratalio.mods");
        System.setProperty("dratalio.mods", "iris");
        System.setProperty("dratalio.iris.pack", "true");
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) path.add(Path.of(entry).toUri().toURL());
        // The platform class loader as parent cannot see the application class path, so the mod
        // and game classes load afresh instead of being shared with the running copy. From here
        // on, every access goes through reflection because those classes differ from the ones this
        // test was compiled against. Try-with-resources closes the loader at the end.
        try (URLClassLoader fresh = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Object run = fresh.loadClass(Example.class.getName()).getConstructor(String.class, boolean.class)
                .newInstance("Composer", true);
            Object player = run.getClass().getField("player").get(run);
            Object client = run.getClass().getField("client").get(run);
            call(call(run.getClass().getField("server").get(run), "getCommands"), "performPrefixedCommand",
                call(player, "createCommandSourceStack"), "/dratalio space terra");
            call(run, "tick", 2);
            Class<?> shaders = fresh.loadClass(RegisterShadersEvent.class.getName());
            call(client, "renderFrame");
            // Before shader compatibility is turned on, the composite shader's View uniform holds
            // no values.
            assertEquals(0, ((float[]) call(uniform(shaders, "sky_composite", "View"), "values")).length);

            call(fresh.loadClass(ClientConfig.class.getName()).getField("SHADER_COMPAT").get(null), "set", true);
            // Zeroing Style first proves that the next frame writes it again under the shader
            // pack.
            call(uniform(shaders, "sky", "Style"), "set", 0f, 0f, 0f, 0f);
            call(client, "renderFrame");
            assertEquals(1f, ((float[]) call(uniform(shaders, "sky", "Style"), "values"))[1], 1e-4f);
            // With compatibility on, the space sky is drawn with its usual Style and composited
            // with a View whose last component is 0.8.
            assertArrayEquals(new float[] {0f, 0f, 0f, 0.8f}, (float[]) call(uniform(shaders, "sky_composite", "View"), "values"));
        } finally {
            if (mods == null) System.clearProperty("dratalio.mods"); else System.setProperty("dratalio.mods", mods);
            System.clearProperty("dratalio.iris.pack");
        }
    }

    /** A uniform of a shader of the fresh run. */
    private static Object uniform(Class<?> shaders, String shader, String name) throws Exception {
        // Calls the static registered method of the fresh copy's event class and matches names
        // under the dratalio namespace, failing with the shader's name if none matches.
        for (Object s : (List<?>) call(shaders, "registered")) {
            if (call(s, "getName").equals("dratalio:" + shader)) return call(s, "safeGetUniform", name);
        }
        throw new AssertionError(shader);
    }

    /** Calls the public method of this name and arity (static when the target is a class). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Given a Class, the methods of that class are searched and invoked with a null receiver,
        // so static methods are called; otherwise the object's own class is searched.
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    // Boxed arguments such as an Integer are unboxed by invoke for primitive
                    // parameters. An exception thrown by the called method arrives wrapped in
                    // InvocationTargetException and propagates rather than trying the next
                    // overload.
                    return m.invoke(target instanceof Class<?> ? null : target, args);
                } catch (IllegalArgumentException otherOverload) {
                    // invoke throws IllegalArgumentException when the arguments do not fit this
                    // overload of the same arity, so the search moves on to the next method.
                    continue;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
