// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft 1.21.1): the 2D drawing context of a frame. Nothing is
// drawn; the text it is asked to draw (strings, tooltips, item names) is kept in order and read by drawnText(), the
// colour of each in drawnColors().
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Buffers bufferSource = new Buffers();
    private final List<String> drawnText = new ArrayList<>();
    private final List<Integer> drawnColors = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Every string drawn through this context, in order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** The colour each string of drawnText() was drawn in, index for index. */
    public List<Integer> drawnColors() {
        return drawnColors;
    }

    static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which clips later drawing to the rectangle;
     * fill, fillGradient, renderOutline, renderItem and renderFakeItem below are empty in the same
     * way and draw nothing.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        drawnText.add(text);
        drawnColors.add(color);
        return (int) x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, plain(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        // Records only the component's text, at the given point and in colour -1; Minecraft draws
        // a framed tooltip box beside the point instead.
        drawString(font, text, x, y, -1);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        // Records only the hover name, unlike Minecraft, which shows the item's full tooltip
        // lines.
        renderTooltip(font, stack.getHoverName(), x, y);
    }

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    /** Draws the stack's count when it holds more than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Records only the count; Minecraft also draws the durability bar and the cooldown
        // overlay.
        if (!stack.isEmpty() && stack.getCount() != 1) drawString(font, String.valueOf(stack.getCount()), x, y, -1);
    }

    /** The frame's buffers; text queued into them with Font.drawInBatch is kept like drawn text. */
    final class Buffers extends MultiBufferSource.BufferSource {
        void keep(String text, int color) {
            drawnText.add(text);
            drawnColors.add(color);
        }
    }
}
