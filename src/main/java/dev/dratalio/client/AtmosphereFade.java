package dev.dratalio.client;

import dev.dratalio.Config;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Tints the screen with an atmosphere colour. A dimension change that {@link LevelTransition}
 * does not cover flashes a short tint: the planet's atmosphere when landing from space, plain
 * white when arriving in a system's space. While in space, the nearest planet's atmosphere
 * fades in as the viewer closes in on it.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class AtmosphereFade {

    /** Distance beyond a planet's entry radius at which the approach tint starts. */
    private static final float APPROACH_RANGE = 350f;
    /**
     * Arrival flash strength, 0..1; drops by 0.03 per client tick, so a 0.8 flash lasts about 27
     * ticks. The drawn alpha is its square.
     */
    private static float arrival;
    private static int arrivalRgb = 0xFFFFFF;
    /**
     * Dimension seen on the previous tick; null while no level is loaded, so the first tick after
     * joining never counts as a dimension change.
     */
    private static ResourceKey<Level> lastDim;

    private AtmosphereFade() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Reset on leaving a world so a rejoin does not compare against the old world's
            // dimension or replay a stale flash.
            lastDim = null;
            arrival = 0f;
            return;
        }
        ResourceKey<Level> dim = mc.level.dimension();
        // Only a real change between two known dimensions flashes, and only when LevelTransition
        // is not already covering the screen.
        if (lastDim != null && !dim.equals(lastDim) && !LevelTransition.covers(dim)) {
            Optional<PlanetDef> planet = Planets.byDimension(dim);
            // The atmosphere flash needs the previous dimension to be a system's space, i.e. a
            // landing from orbit.
            if (planet.isPresent() && Planets.systemBySpace(lastDim) != null) {
                arrivalRgb = PlanetLook.of(planet.get().id()).atmo();
                arrival = 0.8f;
            } else if (Planets.systemBySpace(dim) != null) {
                // arriving in open space: a weaker plain white flash
                arrivalRgb = 0xFFFFFF;
                arrival = 0.45f;
            }
        }
        lastDim = dim;
        if (arrival > 0f) {
            arrival = Math.max(0f, arrival - 0.03f);
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !Config.ATMOSPHERE_FADE.get()) {
            return;
        }
        // Squaring makes the flash fall off fast at first: 0.8 gives 0.64, 0.4 gives 0.16.
        float alpha = arrival * arrival;
        int rgb = arrivalRgb;
        StarSystemDef system = Planets.systemBySpace(mc.level.dimension());
        if (system != null) {
            Vec3 pos = mc.player.getEyePosition();
            FlightClient.Pose pose = FlightClient.pose();
            if (pose != null) {
                // While flying, the eye position and system come from the flight pose rather than
                // the player entity.
                pos = pose.eye(pos);
                system = pose.system();
            }
            // the approach tint follows the planet whose entry radius is closest
            PlanetDef nearest = null;
            double best = Double.MAX_VALUE;
            for (PlanetDef p : Planets.inSystem(system.index())) {
                // Gap to the entry surface, not the centre, so large planets start tinting
                // earlier; it can be negative inside the radius.
                double gap = pos.distanceTo(p.spacePos()) - p.entryRadius();
                if (gap < best) {
                    best = gap;
                    nearest = p;
                }
            }
            if (nearest != null && best < APPROACH_RANGE) {
                float t = Mth.clamp(1f - (float) (best / APPROACH_RANGE), 0f, 1f);
                // At the entry radius t is 1 and the tint peaks at 0.55; halfway out (175) it is
                // 0.25 * 0.55, about 0.14.
                float approach = t * t * 0.55f;
                // Whichever is stronger wins, the arrival flash or the approach tint, together
                // with its colour.
                if (approach > alpha) {
                    alpha = approach;
                    rgb = PlanetLook.of(nearest.id()).atmo();
                    if (PlanetLook.of(nearest.id()).atmoStrength() <= 0f) {
                        rgb = 0xC0C0C0; // planets without an atmosphere get a neutral grey
                    }
                }
            }
        }
        // Below about 1/255 the fill would be invisible, so skip drawing.
        if (alpha <= 0.004f) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The fill colour packs alpha into the top byte over the 24-bit rgb.
        int a = Mth.clamp((int) (alpha * 255), 0, 255);
        Ui.coverHud(g);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | (rgb & 0xFFFFFF));
    }
}
