/*
 * Draws a fixed-size notice for a codex entry: a panel background, a dark slot holding the entry's
 * item icon, an orange header built from a translated message that includes the name of the codex
 * open key, and the entry name beneath it. Ui.detailed() picks between the decorated Deco panel
 * and a plain Ui panel with set colors. The toast stays up until five seconds have passed since it
 * became visible.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.Ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Codex toast: panel-styled notice showing the entry's icon and name, with the
 *  codex key in the header. */
public class CodexToast implements Toast {

    /**
     * Lifetime in milliseconds, compared in render against timeSinceLastVisible.
     */
    private static final long DURATION = 5000;

    private final ItemStack icon;
    private final Component name;

    public CodexToast(ItemStack icon, Component name) {
        this.icon = icon;
        this.name = name;
    }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        Font font = toasts.getMinecraft().font;
        if (Ui.detailed()) {
            Deco.panel(g, 0, 0, width(), height());
            // Dark 18-pixel square from 7 to 25, so the 16-pixel item drawn at 8,8 keeps a
            // one-pixel border on each side.
            g.fill(7, 7, 25, 25, 0xFF1B2029);
        } else {
            Ui.panel(g, 0, 0, width(), height(), 4, 0xF00C0E12, 0xFF48525F);
            g.fill(7, 7, 25, 25, 0xFF1B2029);
        }
        String head = Component.translatable("codex.dratalio.toast",
                CodexClient.OPEN_KEY.getTranslatedKeyMessage()).getString();
        // 125 pixels is the text room right of x=30; the entry name below is clipped to the same
        // width.
        if (Ui.titleWidth(font, head) <= 125) {
            Ui.title(g, font, head, 30, 7, 0xFFF0A43A);
        } else {
            // Header too wide for the styled title: clip it and draw it plainly.
            g.drawString(font, font.plainSubstrByWidth(head, 125), 30, 7, 0xFFF0A43A, false);
        }
        g.drawString(font, font.plainSubstrByWidth(name.getString(), 125),
                30, 18, 0xFFE8E2D2, false);
        g.renderFakeItem(icon, 8, 8);
        // The toast shows while under 5000 ms and hides from 5000 ms on, so at 4999 ms it is still
        // drawn.
        return timeSinceLastVisible >= DURATION ? Visibility.HIDE : Visibility.SHOW;
    }
}
