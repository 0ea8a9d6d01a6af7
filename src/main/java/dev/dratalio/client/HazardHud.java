/*
 * Draws a top-left column of hazard rows for the current dimension, one panel per hazard. Each row
 * has a square indicator and a label, green when the player is protected and red when not. It is
 * skipped when the GUI is hidden, when the debug screen is open, during jump or wake effects, and
 * for creative or spectator players.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Ui;
import dev.dratalio.gameplay.Hazard;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Hazard readout: the current dimension's hazards as small status lines.
 * Green means the player is protected; oxygen also counts as protected while
 * aboard a ship.
 */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class HazardHud {
    private HazardHud() {}

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
        if (JumpEffect.active() || WakeEffect.active()) return; // hidden during jump/wake effects
        if (mc.player.isCreative() || mc.player.isSpectator()) return;
        Set<Hazard> hazards = Hazard.of(mc.level.dimension());
        if (hazards.isEmpty()) return;
        GuiGraphics g = event.getGuiGraphics();
        int w = 0;
        // Every panel takes the widest label's width, so the column lines up; 18 extra pixels fit
        // the indicator and padding.
        for (Hazard h : hazards) w = Math.max(w, mc.font.width(h.label()));
        int y = 4;
        for (Hazard h : hazards) {
            // Oxygen is also treated as protected while ShipAmbience reports the player aboard.
            boolean ok = h.isProtected(mc.player)
                    || (h == Hazard.OXYGEN && ShipAmbience.aboard());
            Ui.panel(g, 4, y, w + 18, 12, 2, 0xC80C0E12, 0xFF2C3440);
            g.fill(8, y + 3, 11, y + 9, ok ? 0xFF8CC084 : 0xFFE5604A);
            g.drawString(mc.font, h.label(), 14, y + 2, ok ? 0xFFE8E2D2 : 0xFFE5604A, false);
            // Rows are 14 pixels apart, leaving a 2-pixel gap under each 12-pixel panel.
            y += 14;
        }
    }
}
