// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.21.1): a fixed-width font (6 pixels a character, 9 a line);
// measuring, cutting and wrapping work, drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point is 6 pixels wide here, where the game's font uses each glyph's own advance.
     */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> CHAR_WIDTH);

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(GuiGraphics.plain(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        int width = 0;
        while (end < text.length()) {
            int cp = text.codePointAt(end);
            if (width + CHAR_WIDTH > maxWidth) break;
            width += CHAR_WIDTH;
            end += Character.charCount(cp);
        }
        return text.substring(0, end);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            List<FormattedCharSequence> parts = new ArrayList<>();
            line.visit((style, s) -> {
                parts.add(FormattedCharSequence.forward(s, style));
                return java.util.Optional.empty();
            }, Style.EMPTY);
            out.add(FormattedCharSequence.composite(parts));
        }
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Nothing is drawn; the text and colour are kept only for GuiGraphics buffers.
        if (buffers instanceof GuiGraphics.Buffers b) b.keep(text, color);
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
