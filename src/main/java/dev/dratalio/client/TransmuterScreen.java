/*
 * Shows each conversion step of a transmuter of the given tier: the source and result items, the
 * cost item with required and held counts, and the tier the step needs. init sizes the panel from
 * the step count and from widths of sample translated texts. render redraws every row against the
 * player's inventory each frame. Nothing is sent to the server.
 */
package dev.dratalio.client;

import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.item.TransmuterItem;
import dev.dratalio.print.MatterPrinting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Lists the transmuter's conversion steps with their cost against what the
 * player holds and the tier each step needs.
 */
public class TransmuterScreen extends Screen {
    /**
     * Vertical space per step; the panel is 46 pixels tall plus one ROW per step.
     */
    private static final int ROW = 26;

    private static final int C_BG = 0xF0141820;

    private final int tier;
    private int left;
    private int top;
    private int h;
    private int w;

    public TransmuterScreen(int tier) {
        super(Component.translatable("item.dratalio.transmuter_" + tier));
        this.tier = tier;
    }

    public static void open(int tier) {
        Minecraft.getInstance().setScreen(new TransmuterScreen(tier));
    }

    @Override
    protected void init() {
        this.h = 46 + TransmuterItem.STEPS.size() * ROW;
        // Width follows the translated cost, tier and hint texts.
        int cost = this.font.width(Component.translatable(
                "screen.dratalio.transmuter.cost", 99, 999));
        int lvl = this.font.width(Component.translatable(
                "screen.dratalio.transmuter.tier", 3));
        int hint = this.font.width(Component.translatable("screen.dratalio.transmuter.hint"));
        // The rows need 86 pixels before the cost text, plus gaps and the tier label; the hint
        // needs 20 pixels of margin. The wider of the two sets the width.
        this.w = Math.max(86 + cost + 12 + lvl + 10, hint + 20);
        this.left = (this.width - this.w) / 2;
        this.top = (this.height - this.h) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);
        // Without a player only the base screen is drawn.
        if (this.minecraft == null || this.minecraft.player == null) return;

        if (Ui.detailed()) {
            Deco.panel(g, this.left, this.top, this.w, this.h);
            Deco.header(g, this.font, this.left, this.top, this.w, this.title.getString());
            // One inset well holds all the rows.
            Deco.well(g, this.left + 5, this.top + 23,
                    this.left + this.w - 5,
                    this.top + 24 + ROW * TransmuterItem.STEPS.size() - 4);
        } else {
            Ui.panel(g, this.left, this.top, this.w, this.h, 4, C_BG, 0xFF48525F);
            g.drawString(this.font, this.title, this.left + 7, this.top + 5, 0xFFFFCB72, false);
            g.fill(this.left + 6, this.top + 18,
                    this.left + this.w - 6, this.top + 19, 0xFF2C3440);
        }

        int y = this.top + 24;
        for (TransmuterItem.Step s : TransmuterItem.STEPS) {
            // Steps above this transmuter's tier are still listed; only their tier label is
            // greyed.
            boolean ok = this.tier >= s.tier();
            g.renderItem(new ItemStack(s.item(s.from())), this.left + 10, y);
            g.drawString(this.font, "→", this.left + 30, y + 5, 0xFF8E95A1, false);
            g.renderItem(new ItemStack(s.item(s.to())), this.left + 40, y);

            ItemStack cost = new ItemStack(s.item(s.cost()));
            // Held count of the cost item, compared with the step's count to grey out costs the
            // player cannot meet.
            int have = MatterPrinting.count(this.minecraft.player.getInventory(), cost.getItem());
            g.renderItem(cost, this.left + 66, y);
            g.drawString(this.font, Component.translatable(
                    "screen.dratalio.transmuter.cost", s.count(), have),
                    this.left + 86, y + 5, have >= s.count() ? 0xFFE8E2D2 : 0xFF8E95A1, false);

            Component lvl = Component.translatable("screen.dratalio.transmuter.tier", s.tier());
            // Right-aligned 10 pixels from the panel's edge.
            g.drawString(this.font, lvl, this.left + this.w - 10 - this.font.width(lvl),
                    y + 5, ok ? 0xFFF0A43A : 0xFF8E95A1, false);
            y += ROW;
        }
        // The hint sits just below the last row.
        g.drawString(this.font, Component.translatable("screen.dratalio.transmuter.hint"),
                this.left + 10, y + 2, 0xFF8E95A1, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
