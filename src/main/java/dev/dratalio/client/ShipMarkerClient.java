/*
 * Holds the latest ship-marker payload and draws it after each GUI render. receive replaces the
 * stored payload and logout resets it to NONE; onGui reads it once per frame and either prints a
 * text line or projects the camera-relative offset to place a marker in view or at the screen
 * edge.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Draw;
import dev.dratalio.client.ui.Markers;
import dev.dratalio.flight.ShipMarkerPayload;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD pointer to the player's ship: a marker with distance, on screen or at the screen edge, when the ship is in
 * this dimension, and a text note naming where it is otherwise.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class ShipMarkerClient {

    private static final int COLOR = 0xFFF0A43A;
    /**
     * Replaced whole by receive and reset to NONE on logout.
     */
    private static ShipMarkerPayload marker = ShipMarkerPayload.NONE;

    private ShipMarkerClient() {
    }

    public static void receive(ShipMarkerPayload p) {
        marker = p;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        marker = ShipMarkerPayload.NONE;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Copied to a local so every check below sees the same payload.
        ShipMarkerPayload m = marker;
        if (!m.active() || mc.player == null || mc.options.hideGui) return;
        // Hidden while JumpEffect or WakeEffect is active or FlightClient reports a pose.
        if (JumpEffect.active() || WakeEffect.active() || FlightClient.pose() != null) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        String name = Component.translatable("hud.dratalio.ship_marker").getString();

        if (!m.here()) {
            g.drawString(mc.font,
                    Component.translatable("hud.dratalio.ship_marker_elsewhere", m.where()).getString(),
                    6, h - 60, COLOR, true);
            return;
        }

        Camera cam = mc.gameRenderer.getMainCamera();
        // Measured from the camera, not the player, so distance and projection match the rendered
        // view.
        Vec3 d = new Vec3(m.x(), m.y(), m.z()).subtract(cam.getPosition());
        double dist = d.length();
        if (dist < 8) return; // you're on it
        // For example, 12,345 m shows as "12.3 km", while 9,999.6 m shows as "10000 m" because the
        // switch compares the unrounded distance.
        String dst = dist >= 10_000 ? String.format("%.1f km", dist / 1000) : String.format("%.0f m", dist);
        var s = Markers.project(mc, cam, d, w, h);
        var b = new Draw.Batch(g, mc.font);
        // The marker counts as on screen only with a 10-pixel margin from every edge. A null
        // projection or a point inside that margin falls back to the edge marker.
        if (s != null && s[0] > 10 && s[0] < w - 10 && s[1] > 10 && s[1] < h - 10) {
            Markers.at(b, Markers.Kind.SHIP, s[0], s[1], name, dst, COLOR); // on screen: drawn in place
        } else {
            Markers.edge(b, Markers.edgeAngle(cam, d), name + "  " + dst, COLOR);
        }
        b.end();
    }
}
