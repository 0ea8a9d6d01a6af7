package dev.dratalio.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dratalio.ClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;

import org.lwjgl.opengl.GL11;

/**
 * Palette and drawing primitives for the Terminal.
 */
public final class Ui {

    // Fixed colours; Terminal backgrounds are also selectable via {@link Palette}.
    public static final int INK       = 0xE60C0E12;
    public static final int PANEL     = 0xEB141820;
    public static final int PANEL_SOLID = 0xFF141820;
    public static final int PANEL_HI  = 0xFF1B2029;
    public static final int LINE      = 0xFF2C3440;
    public static final int LINE_HI   = 0xFF48525F;
    public static final int TEXT      = 0xFFE8E2D2;
    public static final int DIM       = 0xFF8E95A1;
    public static final int AMBER     = 0xFFF0A43A;
    public static final int AMBER_HI  = 0xFFFFCB72;
    public static final int AMBER_DIM = 0xFF8A4A14;
    public static final int ICE       = 0xFF6EA8BE;
    public static final int ICE_HI    = 0xFFA7D3DE;
    public static final int ICE_DIM   = 0xFF2C5470;
    public static final int COLD      = 0xFF86B6D8;
    public static final int OK        = 0xFF8CC084;
    public static final int ALERT     = 0xFFE5604A;

    /**
     * A selectable Terminal background range. {@code key()} gives its translation key
     * ({@code terminal.dratalio.color.<id>}). {@link #NIGHT} is the default.
     */
    public record Palette(
            String id,
            int bg,      // panel fill
            int hi,      // highlight fill
            int line,    // dim border
            int lineHi,  // bright border
            int dim,     // muted text
            int ink      // text drawn on an accent fill (defaults to bg)
    ) {
        /**
         * Five-colour palettes draw accent-fill text in their own bg colour; only NIGHT passes a
         * separate ink.
         */
        Palette(String id, int bg, int hi, int line, int lineHi, int dim) {
            this(id, bg, hi, line, lineHi, dim, bg);
        }

        /**
         * Keeps the palette's RGB and puts alpha in the top byte; alpha must be 0..255, since
         * higher bits shift out of the int. E.g. bg(0xEB) with bg 0xFF141820 gives 0xEB141820.
         */
        public int bg(int alpha) { return (alpha << 24) | (bg & 0xFFFFFF); }

        /** The default slab: a touch translucent. */
        public int panel() { return bg(0xEB); }

        /** Text on an accent fill, at the given alpha. */
        public int ink(int alpha) { return (alpha << 24) | (ink & 0xFFFFFF); }

        public String key() {
            return "terminal.dratalio.color." + id;
        }

        public static final Palette NIGHT = new Palette("night", PANEL_SOLID, PANEL_HI, LINE, LINE_HI, DIM, 0xFF0C0E12);
        public static final Palette INK = new Palette("ink", 0xFF0F0F0F, 0xFF1A1A1A, 0xFF2B2B2B, 0xFF454545, 0xFF8F8F8F);
        public static final Palette GRAPHITE = new Palette("graphite", 0xFF18181A, 0xFF222225, 0xFF35353A, 0xFF505057, 0xFF96969C);
        public static final Palette UMBER = new Palette("umber", 0xFF1B1713, 0xFF25201A, 0xFF3B3329, 0xFF574C3E, 0xFFA0968A);
        public static final Palette OLIVE = new Palette("olive", 0xFF171912, 0xFF20231A, 0xFF353A2B, 0xFF4F5641, 0xFF959A88);
        public static final Palette STONE = new Palette("stone", 0xFF262420, 0xFF302D28, 0xFF47433C, 0xFF625D54, 0xFFA8A196);
        public static final Palette WINE = new Palette("wine", 0xFF1C1315, 0xFF261A1D, 0xFF3D2B2F, 0xFF5A4045, 0xFFA0919A);

        /** All palettes, in cycle order. */
        public static final List<Palette> CHOICES = List.of(
                NIGHT, INK, GRAPHITE, UMBER, OLIVE, STONE, WINE);

        /** The palette with the given id; anything unknown → NIGHT. */
        public static Palette of(String id) {
            // Matches ids exactly and case-sensitively, so a null or stale stored id falls back to
            // NIGHT rather than failing.
            for (Palette p : CHOICES) if (p.id().equals(id)) return p;
            return NIGHT;
        }
    }

    private Ui() {}

    /** @return true when the player selected the detailed Terminal art direction. */
    public static boolean detailed() {
        return ClientConfig.UI_STYLE.get() == ClientConfig.UiStyle.DETAILED;
    }

    /** Panel with the top-left and bottom-right corners cut diagonally. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h, int cut, int fill, int lineCol) {
        // Top cut: row j starts cut-j pixels in, so the fill steps out one pixel per row. The j <
        // h bound keeps a cut taller than the panel from drawing below it.
        for (int j = 0; j < cut && j < h; j++) g.fill(x + cut - j, y + j, x + w, y + j + 1, fill);
        g.fill(x, y + cut, x + w, y + h - cut, fill);
        // Bottom cut mirrors the top: row j ends one pixel further in, so the last row is cut
        // pixels short of the right edge.
        for (int j = 0; j < cut && j < h; j++) g.fill(x, y + h - cut + j, x + w - 1 - j, y + h - cut + j + 1, fill);
        // outline (stops short of each cut corner)
        g.fill(x + cut, y, x + w, y + 1, lineCol);
        g.fill(x + w - 1, y, x + w, y + h - cut, lineCol);
        g.fill(x, y + h - 1, x + w - cut, y + h, lineCol);
        g.fill(x, y + cut, x + 1, y + h, lineCol);
        // Diagonal outline along each cut, one pixel per row; k runs to cut inclusive so it meets
        // the straight edges at both ends.
        for (int k = 0; k <= cut; k++) {
            g.fill(x + cut - k, y + k, x + cut - k + 1, y + k + 1, lineCol);
            g.fill(x + w - 1 - cut + k, y + h - 1 - k, x + w - cut + k, y + h - k, lineCol);
        }
    }

    /** Panel title rendered in the Terminal display face + a hairline rule. */
    public static void header(GuiGraphics g, Font font, int x, int y, int w, String title, int color, int line) {
        title(g, font, title, x + 6, y + 4, color);
        // The rule sits 13 pixels down, below the title drawn at y+4, and is inset one pixel from
        // each side to stay inside the panel outline.
        g.fill(x + 1, y + 13, x + w - 1, y + 14, line);
    }

    /** Text in the Terminal display face; falls back to the plain font for text the
     *  display face doesn't support. */
    public static int title(GuiGraphics g, Font font, String text, int x, int y, int color) {
        if (DisplayFont.supports(text)) return DisplayFont.draw(g, text, x, y, color);
        return g.drawString(font, text, x, y, color, false);
    }

    /** Pixel width {@link #title} would draw {@code text} at, in either face. */
    public static int titleWidth(Font font, String text) {
        return DisplayFont.supports(text) ? DisplayFont.width(text) : font.width(text);
    }

    /** {@link #title} centered on {@code cx} (the face-aware analog of drawCenteredString). */
    public static void titleCentered(GuiGraphics g, Font font, String text, int cx, int y, int color) {
        title(g, font, text, cx - titleWidth(font, text) / 2, y, color);
    }

    /** Row of {@code count} segments, the first {@code lit} in {@code on}. Returns total width. */
    public static int segments(GuiGraphics g, int x, int y, int count, int lit, int on, int off) {
        for (int i = 0; i < count; i++)
            g.fill(x + i * 4, y, x + i * 4 + 3, y + 5, i < lit ? on : off);
        // Each segment is 3 wide with a 1-pixel gap, so the width omits the trailing gap: 10
        // segments give 39 pixels.
        return count * 4 - 1;
    }

    /** Convenience: [0..1] → 10 amber pips, dim beyond. */
    public static int segments(GuiGraphics g, int x, int y, double fraction) {
        // Clamps to [0,1] and rounds, so 0.44 lights 4 pips and 0.45 lights 5; NaN ends up as 0
        // pips.
        int lit = (int) Math.round(Math.max(0, Math.min(1, fraction)) * 10);
        return segments(g, x, y, 10, lit, AMBER, LINE);
    }

    /** Cut-corner button: accent outline and text, accent fill with ink text on hover,
     *  dimmed when inactive. */
    static void drawButton(GuiGraphics g, Font font, Button button,
                           int accent, int accentHi, Palette p) {
        int x = button.getX(), y = button.getY(), w = button.getWidth(), h = button.getHeight();
        int text;
        if (!button.active) {
            panel(g, x, y, w, h, 2, p.bg(), p.line());
            text = p.dim();
        } else if (button.isHovered()) {
            panel(g, x, y, w, h, 2, accent, accentHi);
            text = p.ink(0xFF);
        } else {
            panel(g, x, y, w, h, 2, p.bg(), accent);
            text = accent;
        }
        String label = button.getMessage().getString();
        // Centre the label vertically in whichever face draws it.
        boolean display = DisplayFont.supports(label);
        int tw = display ? DisplayFont.width(label) : font.width(label);
        // The display face is taken as 7 pixels tall and the plain font as 8 plus a 1-pixel nudge.
        // With h=20 the display text starts at y+6 and the plain text at y+7.
        int ty = y + (h - (display ? DisplayFont.HEIGHT : 8)) / 2 + (display ? 0 : 1);
        if (display) {
            DisplayFont.draw(g, label, x + (w - tw) / 2, ty, text);
        } else {
            g.drawString(font, label, x + (w - tw) / 2, ty, text, false);
        }
    }

    /**
     * Small pixel bitmaps for the marker glyphs {@code ✹ ● ◆ ▲}. Rows use '#' = on.
     * Unknown glyphs return {@code null}.
     */
    public static String[] marker(String glyph) {
        return switch (glyph) {
            case "✹" -> new String[] {"#.#.#", ".###.", "#####", ".###.", "#.#.#"};
            case "●" -> new String[] {".##.", "####", "####", ".##."};
            case "◆" -> new String[] {"..#..", ".###.", "#####", ".###.", "..#.."};
            case "▲" -> new String[] {"..#..", ".###.", "##.##"};
            default -> null;
        };
    }

    /** Draw {@link #marker} glyph centered on ({@code cx},{@code cy}); true if drawn. */
    public static boolean marker(GuiGraphics g, String glyph, int cx, int cy, int color) {
        String[] rows = marker(glyph);
        if (rows == null) return false;
        // Integer halving puts an even-width glyph one pixel right of centre; the 4x4 dot covers
        // cx-2 to cx+1.
        int x0 = cx - rows[0].length() / 2, y0 = cy - rows.length / 2;
        for (int j = 0; j < rows.length; j++)
            for (int i = 0; i < rows[j].length(); i++)
                if (rows[j].charAt(i) == '#')
                    g.fill(x0 + i, y0 + j, x0 + i + 1, y0 + j + 1, color);
        return true;
    }

    /** Truncate {@code text} to {@code width} pixels, ending with an ellipsis when cut. */
    public static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        // Leaves room for the ellipsis; on a very narrow width this may return only "…", which can
        // still be wider than width.
        String cut = font.plainSubstrByWidth(text, Math.max(0, width - font.width("…")));
        return cut.stripTrailing() + "…";
    }

    /**
     * Word-wrap {@code text} to {@code width} pixels. Honours "\n" paragraphs and keeps
     * at most {@code max} lines; the last allowed line is truncated with an ellipsis
     * if the text doesn't fit.
     */
    public static List<String> wrap(Font font, String text, int width, int max) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            // Stops once the budget is used, so later paragraphs are dropped without adding an
            // extra ellipsis.
            if (lines.size() >= max) break;
            lines.addAll(wrapLine(font, paragraph, width, max - lines.size()));
        }
        return lines;
    }

    private static List<String> wrapLine(Font font, String text, int width, int max) {
        List<String> lines = new ArrayList<>();
        for (String rest = text.trim(); !rest.isEmpty() && lines.size() < max; ) {
            // On the last allowed line the remainder goes through fit, so any text that does not
            // fit ends in "…".
            if (font.width(rest) <= width || lines.size() == max - 1) {
                lines.add(fit(font, rest, width));   // fits, or we're at the line budget:
                break;                               // "…" marks any loss
            }
            String head = font.plainSubstrByWidth(rest, width);
            int space = head.lastIndexOf(' ');
            // space > 0 keeps a word that fills the whole width from being split at index 0. With
            // no space, it breaks mid-word at the pixel limit.
            if (space > 0) head = head.substring(0, space);   // break on a word edge
            lines.add(head);
            // If plainSubstrByWidth returns an empty head, rest does not shrink and the loop only
            // ends when lines reaches max.
            rest = rest.substring(head.length()).trim();   // skip the break spaces
        }
        return lines;
    }

    /**
     * Flushes pending draws and clears the depth buffer, so what follows draws over
     * the HUD. Call first in {@code renderBackground}.
     */
    public static void coverHud(GuiGraphics g) {
        g.flush();
        // Clearing depth lets later GUI draws pass the depth test over HUD elements already drawn.
        // The flush must come first so pending draws are not lost to the clear.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }
}
