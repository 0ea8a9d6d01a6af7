/*
 * Collects camera, fog, sky and shader state from several sources into static fields and draws it
 * as a column of text in the top-left corner after the GUI renders. Lowest-priority viewport
 * listeners record the final camera angles, the terrain fog distances and type, and the fog color.
 * The sky renderer pushes its state through space() and any GL error codes through glError().
 * onGui reads all of this together with config flags, the flight pose and Iris state. It draws
 * only while the overlay option is on and a player and level exist. Sky reports count as one-shot:
 * space() marks the sky drawn, and onGui clears that mark once the report is older than 500 ms.
 */
package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.compat.Iris;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;

/** Corner diagnostic: camera, fog, sky and shader state in one glance.
 *  Shown while the overlay option is enabled in the client config. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class DebugOverlay {
    private DebugOverlay() {}

    // Sky diagnostics, reported by the sky renderer.
    private static boolean spacePose, spaceValid, spaceDrawn;
    private static Vec3 spaceEye = Vec3.ZERO;
    private static float spaceFar;
    private static Quaternionf spaceRot;
    private static int lastGlError, glErrors;

    static void space(boolean pose, boolean valid, Vec3 eye, float far,
            Quaternionf rot) {
        spacePose = pose;
        spaceValid = valid;
        spaceDrawn = true;
        spaceEye = eye;
        spaceFar = far;
        // Stores a copy, so later changes to the caller's quaternion don't alter what was
        // reported; null stays null.
        spaceRot = rot == null ? null : new Quaternionf(rot);
        // Timestamp read by onGui's 500 ms freshness check.
        lastSpace = System.currentTimeMillis();
    }

    /** GL error right after the sky pass; 0 means it ran clean. */
    static void glError(int code) {
        // Zero is skipped, so lastGlError keeps the most recent nonzero code and glErrors counts
        // only real errors.
        if (code != 0) {
            lastGlError = code;
            glErrors++;
        }
    }

    /**
     * Wall-clock time of the last space() call; it starts at 0, so before any report the sky
     * always reads as stale.
     */
    private static long lastSpace;

    private static float yaw, pitch, roll;
    private static float fogNear, fogFar;
    private static float fogR, fogG, fogB;
    private static String fogType = "?";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // LOWEST: the final angles after other listeners have applied their offsets.
        yaw = event.getYaw();
        pitch = event.getPitch();
        roll = event.getRoll();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFog(ViewportEvent.RenderFog event) {
        // LOWEST so the numbers are what will actually be applied. Only the
        // terrain mode, so other fog modes don't flicker the readout.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        fogNear = event.getNearPlaneDistance();
        fogFar = event.getFarPlaneDistance();
        fogType = String.valueOf(event.getType());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        fogR = event.getRed();
        fogG = event.getGreen();
        fogB = event.getBlue();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Bail out before touching the camera or level, which the lines below dereference.
        if (mc.player == null || mc.level == null || !ClientConfig.OVERLAY.get()) return;
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 c = cam.getPosition();
        List<String> lines = new ArrayList<>();
        lines.add("Dratalio diagnostic");
        lines.add(String.format("dim %s  pos %.1f %.1f %.1f",
                mc.level.dimension().location(),
                mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        lines.add(String.format("cam %.1f %.1f %.1f  yaw %.1f pitch %.1f roll %.1f  rig %s",
                c.x, c.y, c.z, yaw, pitch, roll, ShipCamera.active()));
        lines.add(String.format("fluid %s  fog %s %.1f..%.1f  color %.2f %.2f %.2f",
                cam.getFluidInCamera(), fogType, fogNear, fogFar, fogR, fogG, fogB));
        LivingEntity self = mc.player;
        lines.add(String.format("blind %s dark %s  flying %s  sky darken %.2f",
                self.hasEffect(MobEffects.BLINDNESS),
                self.hasEffect(MobEffects.DARKNESS),
                mc.player.getAbilities().flying,
                mc.level.getSkyDarken(1f)));
        FlightClient.Pose p = FlightClient.pose();
        if (p != null) {
            Quaternionf q = p.rot();
            // |q| is the quaternion's length; a unit rotation prints 1.0000, and anything else
            // shows the pose has drifted from unit length.
            lines.add(String.format("cruise slot pose  rot %.3f %.3f %.3f %.3f |q| %.4f  speed %.0f",
                    q.x, q.y, q.z, q.w,
                    Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w),
                    p.speed()));
        } else {
            lines.add("cruise: no pose");
        }
        // Freshness guard: a sky that stopped reporting must not read as
        // "drawn" off a stale report.
        boolean fresh = System.currentTimeMillis() - lastSpace < 500;
        // "drawn" needs both a report within the last 500 ms and the spaceDrawn flag; either one
        // failing prints NOT DRAWN.
        lines.add(String.format(
                "space sky: %s  valid %s  pose %s  far %.0f  eye %.0f %.0f %.0f",
                fresh && spaceDrawn ? "drawn" : "NOT DRAWN", spaceValid, spacePose,
                spaceFar, spaceEye.x, spaceEye.y, spaceEye.z));
        // A nonzero code prints in hex, for example 1282 as 0x502.
        lines.add(String.format("GL error after sky: %s (count %d)  models %s fx %s sky %s bodies %s dust %s view %s",
                lastGlError == 0 ? "none" : "0x" + Integer.toHexString(lastGlError),
                glErrors,
                ClientConfig.SHIP_MODELS.get(), ClientConfig.SHIP_EFFECTS.get(),
                ClientConfig.SPACE_SKY.get(), ClientConfig.SPACE_BODIES.get(),
                ClientConfig.SPACE_DUST.get(), ClientConfig.VIEW_TRANSITION.get()));
        lines.add(String.format("shaders: iris %s  pack %s  compat %s",
                Iris.present(),
                Iris.packInUse(),
                ClientConfig.SHADER_COMPAT.get()));
        GuiGraphics g = event.getGuiGraphics();
        // Rows start 2 pixels down and step 10 pixels, so the nine lines end at y=82.
        int y = 2;
        for (String line : lines) {
            g.drawString(mc.font, line, 2, y, 0xFFFFFF60, true);
            y += 10;
        }
        // Once a report is stale, the flag is cleared; the sky reads as drawn again only after a
        // fresh space() call sets it.
        if (!fresh) spaceDrawn = false; // consume one-shot reports
    }
}
