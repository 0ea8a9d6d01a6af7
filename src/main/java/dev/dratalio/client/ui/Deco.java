package dev.dratalio.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared drawing helpers for the screens: the bevelled panel frame, the header
 * band, separators, selection rows, the sunken well and the status bar.
 */
public final class Deco {

    private Deco() {
    }

    // ── palette ──
    public static final int EDGE      = 0xFFC9751F; // lit frame edge
    public static final int EDGE_DARK = 0xFF8A4A14; // dark frame edge
    public static final int EDGE_DEEP = 0xFF4A2508; // deepest frame edge

    public static final int BG            = 0xF0141820; // panel background
    public static final int BAND          = 0xFF1B2029; // header band
    public static final int WELL          = 0xFF0C0E12; // sunken well fill
    public static final int WELL_SHADOW   = 0xFF07080B; // sunken well: top / left lip

    /** Whether a pixel lies inside the chamfered frame shape. */
    static boolean inside(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return false;
        }
        // Distance to the nearest edge on each axis, so all four corners are tested by one rule.
        int cx = Math.min(x, w - 1 - x);
        int cy = Math.min(y, h - 1 - y);
        // Cuts the corners as two overlapping rectangles: 2 columns by 4 rows and 4 columns by 2
        // rows, giving a stepped chamfer.
        return !(cx < 2 && cy < 4) && !(cx < 4 && cy < 2);
    }

    /**
     * Edge colour of a pixel: rings 0 and 2 (counted inwards from the outline) take
     * the lit colour on the top/left and the dark colour elsewhere; other depths
     * are not drawn.
     */
    private static int ring(int x, int y, int w, int h, int l0, int d0, int l2, int d2) {
        if (!inside(x, y, w, h)) {
            return 0;
        }
        // Depth is capped at 4, so pixels more than three steps in from the outline all land in
        // band 3 and are never drawn.
        int d = 4;
        for (int k = 1; k < d; k++) {
            if (!inside(x + k, y, w, h) || !inside(x - k, y, w, h)
                    || !inside(x, y + k, w, h) || !inside(x, y - k, w, h)) {
                d = k;
                break;
            }
        }
        int band = d - 1;
        if (band != 0 && band != 2) {
            return 0;
        }
        // A pixel counts as lit when stepping one past its ring upward or leftward leaves the
        // shape, so the chamfer corners shade as top/left on their outer side.
        boolean lit = !inside(x, y - band - 1, w, h) || !inside(x - band - 1, y, w, h);
        if (band == 0) {
            return lit ? l0 : d0;
        }
        return lit ? l2 : d2;
    }

    /**
     * A chamfered panel: fills the background, then draws the two bevel rings
     * (lit on the top/left, dark on the bottom/right). A ring colour of 0 is skipped.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int bg,
                             int l0, int d0, int l2, int d2) {
        for (int j = 0; j < h; j++) {
            int cj = Math.min(j, h - 1 - j);
            // Row insets 4, 4, 2, 2 then 0 match the chamfer in inside(), so the background never
            // pokes past the cut corners.
            int in = cj < 2 ? 4 : cj < 4 ? 2 : 0;
            g.fill(x + in, y + j, x + w - in, y + j + 1, bg);
        }
        // Only the top and bottom 8 rows, or half of a short panel, are scanned pixel by pixel;
        // the straight middle sides are filled as plain columns below.
        int band = Math.min(8, (h + 1) / 2);
        for (int j = 0; j < h; j++) {
            if (j >= band && j < h - band) {
                continue;
            }
            int i = 0;
            // Runs to i == w, where the sentinel colour 0 closes the last open run of the row.
            while (i <= w) {
                int c = i < w ? ring(i, j, w, h, l0, d0, l2, d2) : 0;
                int start = i;
                // Groups neighbouring pixels of equal colour into one fill, so a row costs a few
                // fills rather than one per pixel.
                while (i <= w && (i < w ? ring(i, j, w, h, l0, d0, l2, d2) : 0) == c) {
                    i++;
                }
                if (c != 0) {
                    g.fill(x + start, y + j, x + i, y + j + 1, c);
                }
            }
        }
        // With h <= 2 * band the scan above already covered every row. Here ring 0 sits at columns
        // 0 and w-1 and ring 2 at columns 2 and w-3.
        if (h > 2 * band) {
            g.fill(x, y + band, x + 1, y + h - band, l0);
            g.fill(x + w - 1, y + band, x + w, y + h - band, d0);
            if (l2 != 0) {
                g.fill(x + 2, y + band, x + 3, y + h - band, l2);
            }
            if (d2 != 0) {
                g.fill(x + w - 3, y + band, x + w - 2, y + h - band, d2);
            }
        }
    }

    /** A standard panel in the default background and edge colours. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The outer ring uses lit and dark edges; the inner ring steps down to dark and deep.
        frame(g, x, y, w, h, BG, EDGE, EDGE_DARK, EDGE_DARK, EDGE_DEEP);
    }

    /** Dark band with a title and a two-line accent rule beneath it. */
    public static void header(GuiGraphics g, Font font, int x, int y, int w,
                              String title) {
        // The band starts 4px in, clear of the 4px chamfer, and is 14 rows tall.
        g.fill(x + 4, y + 4, x + w - 4, y + 18, BAND);
        Ui.title(g, font, title, x + 8, y + 7, 0xFFF0A43A);
        g.fill(x + 6, y + 18, x + w - 6, y + 19, EDGE);
        g.fill(x + 6, y + 20, x + w - 6, y + 21, EDGE_DEEP);
    }

    /** A single 1px separator line. */
    public static void rule(GuiGraphics g, int x0, int x1, int y) {
        g.fill(x0, y, x1, y + 1, EDGE_DARK);
    }

    /** The sunken well: darker top/left lip, lighter bottom/right lip. */
    public static void well(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, WELL);
        g.fill(x0, y0, x1, y0 + 1, WELL_SHADOW);
        g.fill(x0, y0, x0 + 1, y1, WELL_SHADOW);
        g.fill(x0, y1 - 1, x1, y1, 0xFF2C3440);
        g.fill(x1 - 1, y0, x1, y1, 0xFF2C3440);
    }

    /** A 1px rectangle outline. */
    public static void outline(GuiGraphics g, int x0, int y0, int x1, int y1, int c) {
        g.fill(x0, y0, x1, y0 + 1, c);
        g.fill(x0, y1 - 1, x1, y1, c);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, c);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, c);
    }

    /** A selection row: band fill with a 1px edge outline. */
    public static void selection(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0, y0, x1, y1, BAND);
        outline(g, x0, y0, x1, y1, EDGE_DARK);
    }

    /** A progress bar: dark track, fill with a lit top row and shaded bottom row, 1px outline. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float k,
                           int color, int light, int shade) {
        g.fill(x, y, x + w, y + h, 0xFF2C3440);
        // k is clamped to 0..1 and rounded, so with w = 50 and k = 0.33 the fill is 17px wide.
        int f = Math.round(w * Math.max(0f, Math.min(1f, k)));
        if (f > 0) {
            g.fill(x, y, x + f, y + h, color);
            g.fill(x, y, x + f, y + 1, light);
            g.fill(x, y + h - 1, x + f, y + h, shade);
        }
        // The outline sits 1px outside the bar, so the drawn box is w + 2 by h + 2.
        outline(g, x - 1, y - 1, x + w + 1, y + h + 1, 0xFF48525F);
    }
}
