package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.abyss.TrueAbyss;
import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.DimensionTransitionScreenManager;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionTransitionScreenEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Quaternionf;

/**
 * The interplanetary transitions: one {@link ReceivingLevelScreen} subclass that paints its own
 * scene for level changes between the mod's planets and star systems, instead of the stock screen.
 *
 * <ul>
 *   <li><b>Entry</b> — from a system's space into a planet: a burning re-entry tinted by the
 *       planet's atmosphere colour, with streaks rising up the frame.</li>
 *   <li><b>Ascent</b> — from a planet out into its system's space: the sky clearing from the
 *       planet's atmosphere while streaks drift past.</li>
 *   <li><b>Jump</b> — from one system's space to another's: streaks stretching and accelerating
 *       out from a glowing centre.</li>
 *   <li><b>Arrival</b> — anything else: a dark gradient with twinkling stars.</li>
 * </ul>
 *
 * Once the screen closes, the scene fades out over the loaded world from the post-GUI event.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class LevelTransition {

    public enum Kind { ENTRY, ASCENT, JUMP, ARRIVAL }

    private static Kind kind = Kind.ARRIVAL;
    private static ResourceKey<Level> destination;
    private static Component title = Component.empty();
    private static Component subtitle = Component.empty();
    private static int tint = 0x4060A0;

    /** When the current scene began; -1 when none has run. */
    private static long start = -1L;

    /** When the transition screen closed: the scene fades out on top of the loaded level from here;
     * -1 when no fade is running. */
    private static long end = -1L;

    /** Length of the fade-out after the screen closes. */
    private static final long FADE_MS = 900L;
    private static final int STREAKS = 70;

    private LevelTransition() {}

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {

        private ModEvents() {}

        @SubscribeEvent
        public static void register(RegisterDimensionTransitionScreenEvent event) {
            // A set, so a dimension shared by a planet and a system is registered once.
            Set<ResourceKey<Level>> dims = new HashSet<>();
            for (PlanetDef p : Planets.PLANETS) dims.add(p.dimension());
            for (StarSystemDef s : Planets.SYSTEMS) dims.add(s.spaceDimension());
            for (ResourceKey<Level> d : dims) {
                event.registerIncomingEffect(d, LevelTransition.factory(d));
            }
        }
    }

    /**
     * True when the dimension is one of the mod's planets or a system's space.
     */
    private static boolean ours(ResourceKey<Level> dim) {
        return Planets.byDimension(dim).isPresent() || Planets.systemBySpace(dim) != null;
    }

    private static DimensionTransitionScreenManager.ReceivingLevelScreenFactory factory(ResourceKey<Level> to) {
        return (ready, reason) -> create(to, ready, reason);
    }

    /**
     * Picks the screen for a level change into one of the mod's dimensions; the departure must be
     * known and belong to the mod, or the stock screen is used.
     */
    private static ReceivingLevelScreen create(ResourceKey<Level> to, BooleanSupplier ready,
                                               ReceivingLevelScreen.Reason reason) {
        // The departure is read from the level still loaded on the client.
        Minecraft mc = Minecraft.getInstance();
        ResourceKey<Level> from = mc.level == null ? null : mc.level.dimension();

        // Leaving the True Abyss always goes through its own black screen.
        if (from != null && from.equals(TrueAbyss.LEVEL)) {
            return new TrueAbyssClient.BlackScreen(ready, reason);
        }

        // Also falls back to the stock screen when the config option is off or no level is loaded
        // yet.
        if (!ClientConfig.LEVEL_TRANSITIONS.get() || from == null || !ours(from)) {
            // Not the mod's business: keep the stock screen.
            return new ReceivingLevelScreen(ready, reason);
        }

        // A scene already running toward the same destination is kept instead of restarted.
        boolean running = start > 0 && to.equals(destination)
                && Util.getMillis() - start < 60000L;
        // Restarts unless a scene toward this destination is still running, except that a
        // same-dimension change always restarts; the end mark is cleared either way so a fade from
        // an earlier screen stops.
        if (!running || !from.equals(to)) begin(from, to);
        end = -1L;
        return new TransitionScreen(ready, reason);
    }

    /**
     * Records the start time and destination, then chooses the scene kind, tint and captions from
     * the pair of dimensions; any pair not matched by the first three cases becomes an arrival.
     */
    private static void begin(ResourceKey<Level> from, ResourceKey<Level> to) {
        start = Util.getMillis();
        destination = to;
        PlanetDef toPlanet = Planets.byDimension(to).orElse(null);
        PlanetDef fromPlanet = Planets.byDimension(from).orElse(null);
        StarSystemDef toSystem = Planets.systemBySpace(to);
        StarSystemDef fromSystem = Planets.systemBySpace(from);

        if (toPlanet != null && fromSystem != null) {
            kind = Kind.ENTRY;
            tint = atmo(toPlanet, 0xFF8A40);
            title = Component.translatable("transition.dratalio.entry");
            subtitle = Component.literal(toPlanet.displayName());
        } else if (toSystem != null && fromPlanet != null) {
            kind = Kind.ASCENT;
            tint = atmo(fromPlanet, 0x6FA8FF);
            title = Component.translatable("transition.dratalio.ascent");
            // Hidden systems show "???" rather than their name, here and in the jump and arrival
            // captions.
            subtitle = Component.literal(toSystem.hidden() ? "???" : toSystem.displayName());
        } else if (toSystem != null && fromSystem != null && !to.equals(from)) {
            kind = Kind.JUMP;
            tint = 0x7FB8FF;
            title = Component.translatable("transition.dratalio.jump");
            subtitle = Component.literal(toSystem.hidden() ? "???" : toSystem.displayName());
        } else {
            kind = Kind.ARRIVAL;
            tint = toPlanet != null ? atmo(toPlanet, 0x4060A0) : 0x4060A0;
            title = Component.translatable("transition.dratalio.arrival");
            subtitle = Component.literal(toPlanet != null ? toPlanet.displayName()
                    : toSystem != null ? (toSystem.hidden() ? "???" : toSystem.displayName()) : "");
        }
    }

    /** The world's atmosphere colour, when it has one; otherwise the scene's own. */
    private static int atmo(PlanetDef p, int fallback) {
        PlanetLook look = PlanetLook.of(p.id());
        // A zero or negative strength means no atmosphere; the alpha byte is dropped so the colour
        // can be recombined by argb.
        return look.atmoStrength() <= 0f ? fallback : look.atmo() & 0xffffff;
    }

    /** True while a transition toward the given dimension is in progress. */
    public static boolean covers(ResourceKey<Level> dim) {
        // A scene older than 60 seconds no longer counts, so a stuck start time cannot cover the
        // dimension forever.
        return start > 0 && dim.equals(destination) && Util.getMillis() - start < 60000L;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing to fade while no end time is set or the transition screen itself is still
        // showing.
        if (end < 0 || mc.screen instanceof TransitionScreen) return;
        long since = Util.getMillis() - end;
        if (since > FADE_MS) {
            end = -1L;
            return;
        }
        // Linear fade from 1 to 0 over FADE_MS; 450 ms in gives k = 0.5.
        float k = 1f - (float) since / FADE_MS;
        GuiGraphics g = event.getGuiGraphics();
        Ui.coverHud(g);
        // Smoothstep of k: k = 0.5 gives 0.5, k = 0.9 gives about 0.97, so the fade starts and
        // ends gently. The status line is left off during the fade.
        draw(g, g.guiWidth(), g.guiHeight(), k * k * (3f - 2f * k), false);
    }

    /** Leaving the world ends the scene with it. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        end = -1L;
        start = -1L;
        destination = null;
    }

    // ---------------------------------------------------------------- the screen

    public static final class TransitionScreen extends ReceivingLevelScreen {

        TransitionScreen(BooleanSupplier ready, Reason reason) {
            super(ready, reason);
        }

        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // BeyondSpace may take over the screen entirely.
            if (BeyondSpace.drawScreen()) return;

            LevelTransition.draw(g, width, height, 1f, true);
        }

        @Override
        public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
            // The scene covers the whole screen; no background underneath.
        }

        @Override
        public void removed() {
            super.removed();
            // No fade-out while a jump effect is active.
            end = JumpEffect.active() ? -1L : Util.getMillis();
        }
    }

    // ---------------------------------------------------------------- the scene

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255 so out-of-range values cannot spill into the colour bits.
        return (Mth.clamp((int) (alpha * 255f), 0, 255) << 24) | (rgb & 0xffffff);
    }

    /**
     * Channel-wise blend of two RGB colours; t = 0 gives from, t = 1 gives to. Alpha is dropped.
     */
    private static int mix(int from, int to, float t) {
        int r = (int) Mth.lerp(t, (from >> 16) & 0xff, (to >> 16) & 0xff);
        int gg = (int) Mth.lerp(t, (from >> 8) & 0xff, (to >> 8) & 0xff);
        int b = (int) Mth.lerp(t, from & 0xff, to & 0xff);
        return (r << 16) | (gg << 8) | b;
    }

    /**
     * Deterministic value in 0..1 for a streak index and salt, so each streak keeps the same
     * position and speed every frame.
     */
    private static float hash(int i, int salt) {
        int h = i * 374761393 + salt * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215f;
    }

    static void draw(GuiGraphics g, int w, int h, float alpha, boolean status) {
        // Skips near-invisible frames and does nothing when no scene has begun.
        if (alpha <= 0.003f || start < 0) return;
        float t = (Util.getMillis() - start) / 1000f;
        int dark = mix(tint, 0, 0.82f);

        switch (kind) {
            case ENTRY -> {
                // Re-entry: a hot, pulsing glow along the bottom edge and streaks rising up the frame.
                int hot = mix(tint, 0xFFB070, 0.55f);
                g.fillGradient(0, 0, w, h, argb(alpha, dark), argb(alpha, mix(hot, dark, 0.35f)));
                int glow = (int) (h * (0.18f + 0.04f * Mth.sin(t * 3.1f)));
                g.fillGradient(0, h - glow, w, h, argb(alpha * 0.0f, hot), argb(alpha * 0.75f, mix(hot, 0xffffff, 0.4f)));
                for (int i = 0; i < STREAKS; i++) {
                    float speed = 0.6f + hash(i, 1) * 1.4f;
                    int len = 8 + (int) (hash(i, 2) * 40f);
                    int x = (int) (hash(i, 3) * w);
                    // The phase wraps at 1, so each streak loops upward from below the bottom edge
                    // to above the top.
                    int y = h - (int) (((hash(i, 4) + t * speed) % 1f) * (h + len));
                    float a = alpha * (0.25f + 0.55f * hash(i, 5));
                    g.fill(x, y, x + 1, y + len, argb(a, mix(hot, 0xffffff, hash(i, 6) * 0.6f)));
                }
            }
            case ASCENT -> {
                // Lifting to orbit: the planet's atmosphere clearing while streaks fall past.
                float clear = Mth.clamp(t / 2.5f, 0f, 1f);
                g.fillGradient(0, 0, w, h, argb(alpha, 0), argb(alpha, mix(tint, 0, 0.35f + 0.5f * clear)));
                for (int i = 0; i < STREAKS; i++) {
                    float speed = 0.3f + hash(i, 1) * 1.1f;
                    int len = 2 + (int) (hash(i, 2) * 26f);
                    int x = (int) (hash(i, 3) * w);
                    // Offsets by len so a streak enters fully above the top edge before sliding
                    // down.
                    int y = (int) (((hash(i, 4) + t * speed) % 1f) * (h + len)) - len;
                    float a = alpha * (0.3f + 0.6f * hash(i, 5));
                    g.fill(x, y, x + 1, y + len, argb(a, mix(0xDDE8FF, tint, hash(i, 6) * 0.3f)));
                }
            }
            case JUMP -> {
                // Lightspeed: streaks that stretch and accelerate from the centre, plus a glow there.
                g.fill(0, 0, w, h, argb(alpha, 0x02040C));
                float cx = w / 2f, cy = h / 2f;
                float max = (float) Math.sqrt(cx * cx + cy * cy);
                for (int i = 0; i < 140; i++) {
                    float angle = hash(i, 1) * Mth.TWO_PI;
                    // Each streak cycles outward from the centre and wraps back to it.
                    float p = (hash(i, 2) + t * (0.35f + 0.5f * hash(i, 3))) % 1f;
                    // p² acceleration: barely moving at first, then on top of you.
                    float r0 = p * p * max;
                    // Length grows with progress, from 4 at the centre to 64 at the edge.
                    float r1 = r0 + 4f + p * 60f;
                    g.pose().pushPose();
                    g.pose().translate(cx, cy, 0);
                    g.pose().mulPose(new Quaternionf().rotationZ(angle));
                    g.fill((int) r0, 0, (int) r1, 1, argb(alpha * (0.2f + 0.8f * p), mix(tint, 0xffffff, p)));
                    g.pose().popPose();
                }
                float glow = 34f + 14f * Mth.sin(t * 4f);
                Draw.glow(g, cx, cy, glow, argb(alpha * 0.25f, 0xffffff), argb(0, tint));
            }
            default -> {
                // Arrival: a dark gradient with twinkling stars.
                g.fillGradient(0, 0, w, h, argb(alpha, 0), argb(alpha, dark));
                for (int i = 0; i < STREAKS; i++) {
                    int x = (int) (hash(i, 1) * w);
                    int y = (int) (hash(i, 2) * h);
                    float a = alpha * (0.3f + 0.5f * (0.5f + 0.5f * Mth.sin(t * (1f + hash(i, 3) * 2f) + i)));
                    g.fill(x, y, x + 1, y + 1, argb(a, 0xE8EEFF));
                }
            }
        }

        // Captions are skipped once the fade is nearly done.
        if (alpha < 0.06f) return;
        Minecraft mc = Minecraft.getInstance();
        int light = mix(tint, 0xffffff, 0.65f);
        g.drawCenteredString(mc.font, title, w / 2, h / 2 - 22, argb(alpha * 0.85f, light));
        g.pose().pushPose();
        g.pose().translate(w / 2f, h / 2f - 8, 0);
        g.pose().scale(2f, 2f, 1f);
        g.drawCenteredString(mc.font, subtitle, 0, 0, argb(alpha, 0xffffff));
        g.pose().popPose();
        if (status && t > 1.5f) {
            // A waiting line with cycling dots once the scene has run for a moment.
            Component wait = Component.translatable("transition.dratalio.waiting");
            // Cycles one to three dots, changing twice per second.
            String dots = ".".repeat(1 + (int) (t * 2) % 3);
            g.drawCenteredString(mc.font, wait.getString() + dots, w / 2, h / 2 + 22,
                    argb(alpha * 0.6f, light));
        }
    }
}
