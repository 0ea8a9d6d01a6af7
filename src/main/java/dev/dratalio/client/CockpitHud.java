package dev.dratalio.client;

import dev.dratalio.client.ui.Draw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;

/**
 * The cockpit's instrument overlay: two side gauges with their text columns,
 * the speed hologram below the reticle, and the center reticle itself.
 */
public final class CockpitHud {
    /** Source-data refresh period (ms). */
    public static final long REFRESH_MS = 250;
    /** Key-line display duration (ms). */
    public static final long KEYS_MS = 6000;

    private static final int MARGIN = 10;
    private static final int GAP = 6;
    /** Text line step. */
    private static final int LINE = 10;
    /** Instrument segment pitch (a 3px bar plus a 1px gap). */
    private static final int SEG = 4;
    /** Segment bar width. */
    private static final int GAUGE_W = 3;
    private static final int SEG_OFF = 0x33E8E2D2;

    private static Layout layout;

    /** Instrument geometry for one screen size; room (px) is the space each column may take. */
    private record Layout(int w, int h, float xl, float xr, float top, int segs,
                          int room) {
        static Layout of(int w, int h, int reticle) {
            // Room is capped at 150 px and otherwise shrinks with the screen: half the width minus
            // the reticle, a 56 px clearance and the margin. At w=480, reticle=40 that gives
            // 240-40-56-10=134.
            int room = Math.min(150, w / 2 - reticle - 56 - MARGIN);
            // Never below 48 px, so on a very narrow screen the columns may overlap the reticle
            // rather than vanish.
            room = Math.max(48, room);
            float xl = MARGIN + room + GAP;
            float top = Math.round(h * 0.24f);
            // Segment count follows 28% of the height in 4 px steps, clamped to 8..18; at h=240
            // that is round(67.2/4)=17 segments.
            int segs = Math.max(8, Math.min(18, Math.round(h * 0.28f / SEG)));
            return new Layout(w, h, xl, w - xl, top, segs, room);
        }
    }

    private static Layout layout(int w, int h, int reticle) {
        // Rebuilt only when the screen size changes; a different reticle size alone keeps the old
        // layout.
        if (layout == null || layout.w != w || layout.h != h) {
            layout = Layout.of(w, h, reticle);
        }
        return layout;
    }

    /**
     * One column line: a label and, for left-column key lines, the keys that
     * drive it.
     */
    private static final class Line {
        final String text;
        final String keys;
        final int color;
        String shown;
        /** Width-trimmed keys column entry (ignored for right-column lines). */
        String shownKeys;
        int width;
        int keysWidth;

        Line(String text, int color, String keys) {
            this.text = text;
            this.color = color;
            this.keys = keys;
        }
    }

    /** Rebuilt at most every {@link #REFRESH_MS}. */
    public static final class Content {
        private final List<Line> left = new ArrayList<>();
        private final List<Line> right = new ArrayList<>();
        private long next;
        /** Key lines fade out over the last second before this time (Util.getMillis). */
        private long keysUntil;
        // Width fitting is memoized: fit once per rebuild and per layout.
        private Layout fitted;
        private int keyColumn;

        public void keysUntil(long until) {
            this.keysUntil = until;
        }

        /** The source-data gate: true means "rebuild left()/right() now" (and
         *  clears them); false means reuse. */
        public boolean due() {
            long now = Util.getMillis();
            if (now < next) {
                return false;
            }
            next = now + REFRESH_MS;
            left.clear();
            right.clear();
            // Dropping the memo forces fit() to re-measure the newly added lines even if the
            // layout object is unchanged.
            fitted = null;
            return true;
        }

        /** Force the next {@link #due()} to pass. */
        public void invalidate() {
            // Zero is below any Util.getMillis() value, so the next due() call passes.
            next = 0;
        }

        public Content left(String text, int color) {
            left.add(new Line(text, color, null));
            return this;
        }

        public Content right(String text, int color) {
            right.add(new Line(text, color, null));
            return this;
        }

        /** A left-column line with its key binding (dim, fixed column). */
        public Content key(String keys, String action) {
            left.add(new Line(action, BLUE_DIM, keys));
            return this;
        }

        /** Empty left line — group separator. */
        public Content leftGap() {
            left.add(new Line("", 0, null));
            return this;
        }

        /**
         * Trims both columns to the layout's room and measures the key column;
         * done once per rebuild and layout.
         */
        private void fit(Draw.Batch b, Layout l) {
            // Identity comparison works because layout() returns the same Layout instance until
            // the screen size changes.
            if (fitted == l) {
                return; // same content + same geometry: nothing to do
            }
            fitted = l;
            keyColumn = 0;
            for (Line ln : left) {
                if (ln.keys == null) {
                    continue;
                }
                // Keys get at most half the room, capped at 64 px; the widest sets the shared key
                // column.
                ln.shownKeys = fit(b, ln.keys, Math.min(64, l.room / 2));
                ln.keysWidth = b.textWidth(ln.shownKeys);
                keyColumn = Math.max(keyColumn, ln.keysWidth);
            }
            for (Line ln : left) {
                // Labels on key lines share the room with the key column and gap; 10 px is the
                // floor so a huge key column still leaves a stub of text.
                int max = ln.keys == null ? l.room : l.room - keyColumn - GAP;
                ln.shown = fit(b, ln.text, Math.max(10, max));
                ln.width = b.textWidth(ln.shown);
            }
            for (Line ln : right) {
                ln.shown = fit(b, ln.text, l.room);
                ln.width = b.textWidth(ln.shown);
            }
        }

        private static String fit(Draw.Batch b, String text, int width) {
            return b.fit(text, width);
        }
    }

    /** Maps a line colour to the tone it is drawn in. */
    static int soft(int c) {
        // LABEL, STAR and BLUE all collapse to the same label tone.
        if (c == LABEL || c == STAR || c == BLUE) {
            return Draw.alpha(LABEL, 0.92f);
        }
        if (c == AMBER) {
            return Draw.alpha(AMBER, 0.95f);
        }
        if (c == BLUE_DIM) {
            // Bindings are quieter than the readouts.
            return Draw.alpha(LABEL, 0.55f);
        }
        if (c == DANGER) {
            return Draw.alpha(DANGER, 0.95f);
        }
        // Any other colour keeps its hue at 92% of its own alpha.
        return Draw.alpha(c, 0.92f);
    }

    /**
     * Draws the two side gauges, a scan sweep behind both columns, and the
     * left and right text columns.
     */
    public static void draw(Draw.Batch b, int reticle, Content content, double speed,
                            double target, boolean limited, double near) {
        Layout l = layout(b.width(), b.height(), reticle);
        content.fit(b, l);
        // Column height is the taller of the gauge and the text lines, plus 6 px padding; the scan
        // sweep uses it as its extent.
        float hL = Math.max((l.segs * SEG), content.left.size() * LINE) + 6;
        float hR = Math.max((l.segs * SEG), content.right.size() * LINE) + 6;
        long now = Util.getMillis();
        // Holograms don't sit still: a slow power flicker plus a weak scan line.
        float flick = 0.94f + 0.06f * (float) Math.sin(now / 700.0);
        // Scan line: seven thin bands, brightest in the middle, sweeping down both columns.
        float sweep = l.top - 10 + (now % 5000) / 5000f * (Math.max(hL, hR) + 20);
        for (int k = -3; k <= 3; k++) {
            float sy = sweep + k;
            // Gaussian falloff: k=0 gives 0.11, k=±2 about 0.04, k=±3 about 0.012, before the
            // flicker factor.
            float a = 0.11f * (float) Math.exp(-(k * k) / 4.0) * flick;
            int on = Draw.alpha(mix(AMBER, LABEL, 0.5f), a), z = Draw.alpha(LABEL, 0.0f);
            // A band is drawn on a side only while it lies inside that column's height, so a
            // shorter column ends its sweep early.
            if (sy > l.top - 4 && sy < l.top - 4 + hL) {
                float x0 = l.xl - l.room - 6, xm = (x0 + l.xl) / 2;
                b.fade(x0, sy, xm, sy + 0.5f, z, on);
                b.fade(xm, sy, l.xl - 2, sy + 0.5f, on, z);
            }
            if (sy > l.top - 4 && sy < l.top - 4 + hR) {
                float x1 = l.xr + l.room + 6, xm = (l.xr + x1) / 2;
                b.fade(l.xr + 2, sy, xm, sy + 0.5f, z, on);
                b.fade(xm, sy, x1, sy + 0.5f, on, z);
            }
        }

        // Instruments ease toward their targets with a time constant of ~0.18s.
        float dt = lastDraw == 0 ? 1f : Math.min(1f, (now - lastDraw) / 1000f);
        lastDraw = now;
        // Frame-rate independent easing: at 60 fps dt≈0.0167 gives k≈0.089 per frame.
        float k = 1 - (float) Math.exp(-dt / 0.18f);
        shownL += ((float) clamp(speed) - shownL) * k;
        shownR += ((float) clamp(near) - shownR) * k;

        /* Left gauge: speed, its top end turning to danger when limited.
           Right gauge: proximity. */
        float pulse = 0.7f + 0.3f * (float) Math.sin(now / 160.0);
        gauge(b, l.xl, l, shownL, SPEED, limited ? DANGER : STAR, pulse, flick, 1);
        gauge(b, l.xr - GAUGE_W, l, shownR, BLUE_DIM, LABEL, pulse, flick, -1);
        // Target marker y uses the same mapping as the gauge needle, so 0 sits on the bottom pixel
        // and 1 on the top.
        float ty = l.top + l.segs * SEG - 1 - (float) clamp(target) * (l.segs * SEG - 1);
        float tx = l.xl + GAUGE_W + 1;
        b.quad(tx, ty, tx + 4, ty - 3, tx + 4, ty + 3, tx, ty, Draw.alpha(STAR, 0.9f * flick));

        // Left: right-aligned to the gauge. Key lines fade with keysUntil and
        // line their labels up past the key column.
        float keysA = (float) clamp((content.keysUntil - now) / 1000.0);
        float ax = l.xl - 6;
        float y = l.top;
        for (Line n : content.left) {
            if (n.keys != null) {
                // Below about 4% the fade is skipped entirely rather than drawn nearly invisible.
                if (keysA > 0.04f) {
                    holo(b, n.shownKeys, ax - n.keysWidth, y,
                            dim(soft(AMBER), keysA * flick));
                    holo(b, n.shown, ax - content.keyColumn - GAP - n.width, y,
                            dim(soft(n.color), keysA * flick));
                }
            } else if (!n.shown.isEmpty()) {
                holo(b, n.shown, ax - n.width, y, dim(soft(n.color), flick));
            }
            // Blank separators advance half a line; key lines keep full height even while hidden
            // so the layout does not jump.
            y += n.text.isEmpty() && n.keys == null ? LINE / 2 : LINE;
        }
        // Right: left-aligned past the right gauge.
        y = l.top;
        for (Line n : content.right) {
            holo(b, n.shown, l.xr + 6, y, dim(soft(n.color), flick));
            y += LINE;
        }
    }

    private static void holo(Draw.Batch b, String s, float x, float y, int color) {
        // Afterglow is 22% of the line's alpha and only drawn when that reaches 8, which needs an
        // alpha of about 35 or more.
        int ghost = Math.round(((color >>> 24) & 0xff) * 0.22f);
        if (ghost >= 8) {
            // Amber afterglow, then the line in its own colour on top.
            b.text(s, x - 1, y, (ghost << 24) | 0xf0a43a, false);
        }
        b.text(s, x, y, color, true);
    }

    /** Smoothing state for the gauges, advanced by elapsed time. */
    private static long lastDraw;

    private static float shownL;
    private static float shownR;

    private static void gauge(Draw.Batch b, float x, Layout l, float v, int lo, int hi,
                              float pulse, float flick, float side) {
        float lit = v * l.segs;
        // The segment at index full is partly lit by the fraction, pulsed; segments above are off.
        int full = (int) lit;
        for (int i = 0; i < l.segs; i++) {
            float y0 = l.top + (l.segs - 1 - i) * SEG;
            float y1 = y0 + SEG - 1;
            // Colour runs from lo at the bottom segment to hi at the top; Math.max guards a
            // single-segment gauge.
            int col = mix(lo, hi, i / (float) Math.max(1, l.segs - 1));
            float a = i < full ? 0.9f : (i == full ? (lit - full) * pulse : 0f);
            b.rect(x, y0, x + GAUGE_W, y1, a > 0.02f ? Draw.alpha(col, a * flick) : SEG_OFF);
        }
        if (v > 0.01f) {
            float yTop = l.top + l.segs * SEG - 1 - v * (l.segs * SEG - 1);
            // side picks which edge the level glow extends from: outward right for the left gauge,
            // outward left for the right one.
            float hx = side > 0 ? x + GAUGE_W : x;
            int c = Draw.alpha(mix(lo, hi, v), 0.35f * pulse * flick);
            int z = Draw.alpha(hi, 0.0f);
            if (side > 0) {
                b.fade(hx, yTop, hx + 6, yTop + 1, c, z);
            } else {
                b.fade(hx - 6, yTop, hx, yTop + 1, z, c);
            }
        }
    }

    private static int mix(int a, int b, float t) {
        // t is clamped to 0..1; the result is always fully opaque, ignoring both inputs' alpha.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = Math.round(((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = Math.round((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return 0xff000000 | r << 16 | g << 8 | bl;
    }

    private static int dim(int c, float a) {
        // Alpha never drops below 8, so dimmed text never disappears completely.
        int al = Math.max(8, Math.min(255, Math.round(((c >>> 24) & 0xff) * a)));
        return (al << 24) | (c & 0xffffff);
    }

    private static double clamp(double v) {
        // NaN and infinities read as 0, so a bad reading shows an empty gauge instead of breaking
        // the geometry.
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }

    /**
     * A small holographic speed readout below the reticle: emitter glow, raster
     * lines, a segment bar with the target marker, and the value and throttle
     * text. All alphas follow a slow power flicker.
     */
    public static void hologram(Draw.Batch b, int cx, int cy, double speed, double target,
                                boolean limited, String value, String throttle) {
        float w = 92f, h = 34f;
        float x0 = cx - w / 2, y0 = cy + 44;
        float flicker = 0.94f + 0.06f * (float) Math.sin(Util.getMillis() / 700.0);

        int glow = Draw.alpha(AMBER, 0.07f * flicker), clear = Draw.alpha(AMBER, 0.0f);
        b.fade(x0, y0, cx, y0 + h, clear, glow);
        b.fade(cx, y0, x0 + w, y0 + h, glow, clear);
        // Raster lines: the hologram reads as light, not paint.
        for (float y = y0 + 1; y < y0 + h; y += 2) {
            b.rect(x0 + 6, y, x0 + w - 6, y + 0.5f, Draw.alpha(AMBER, 0.04f * flicker));
        }

        // Bar gauge: 22 segments, danger-coloured when limited, with the
        // target marker riding above.
        int n = 22;
        float gx = cx - n * 2f, gy = y0 + h - 6;
        // 22 segments at a 4 px pitch make the bar 88 px wide, centred on cx.
        int lit = (int) Math.round(clamp(speed) * n);
        int on = Draw.alpha(limited ? DANGER : AMBER, 0.85f * flicker);
        int off = Draw.alpha(AMBER, 0.20f);
        for (int i = 0; i < n; i++) {
            b.rect(gx + i * 4, gy, gx + i * 4 + 3, gy + 3, i < lit ? on : off);
        }
        float tx = gx + (float) clamp(target) * (n * 4 - 1);
        b.quad(tx, gy - 1, tx - 2.5f, gy - 4, tx + 2.5f, gy - 4, tx, gy - 1,
                Draw.alpha(STAR, 0.9f * flicker));

        // Readouts: the value on top, the amber throttle line below.
        holo(b, value, cx - b.textWidth(value) / 2f, y0 + 3,
                Draw.alpha(limited ? DANGER : LABEL, 0.92f * flicker));
        holo(b, throttle, cx - b.textWidth(throttle) / 2f, y0 + 12,
                Draw.alpha(AMBER, 0.8f * flicker));
    }

    /* ---- reticle ---- */

    /* Palette. */
    private static final int SPEED = 0xFF8A4A14;
    private static final int AMBER = 0xFFF0A43A;
    private static final int BLUE = 0xFF86B6D8;
    private static final int BLUE_DIM = 0xFF8E95A1;
    private static final int STAR = 0xFFFFCB72;
    private static final int DANGER = 0xFFE5604A;

    private static final int LABEL = 0xFFE8E2D2;
    private static final int C_RETICLE = Draw.alpha(LABEL, 0.80f);
    private static final int C_LEASH = Draw.alpha(LABEL, 0.45f);

    /**
     * The center reticle: instrument ring, ticks above it, a bank caret inside
     * it, a fixed nose mark, horizon cues turned by the bank angle, and the
     * cursor diamond leashed to the center.
     *
     * @param cursorX cursor X offset in ring radii
     * @param cursorY cursor Y offset in ring radii
     */
    public static void reticle(Draw.Batch b, int cx, int cy, float r, float bank,
                               float cursorX, float cursorY) {
        // The arc spans 120° to 420°, a 300° ring leaving a 60° opening centred at 90°.
        b.arc(cx, cy, r, Math.toRadians(120), Math.toRadians(420), 32, 1.0f,
                C_RETICLE); // center instrument ring
        // Ticks every 30°, longer at 0°.
        for (int deg = -60; deg <= 60; deg += 30) {
            double a = Math.toRadians(-90 + deg);
            float len = deg == 0 ? 5 : 3;
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            b.line(cx + c * (r + 3), cy + s * (r + 3), cx + c * (r + 3 + len),
                    cy + s * (r + 3 + len), 1.0f, deg == 0 ? AMBER : C_RETICLE);
        }
        // Bank caret inside the ring, limited to ±60°.
        double ib = Math.toRadians(-90) + Math.max(-1.0471975511965976, Math.min(1.0471975511965976, bank));
        float ix = cx + (float) Math.cos(ib) * (r - 1), iy = cy + (float) Math.sin(ib) * (r - 1);
        float ox = (float) Math.cos(ib), oy = (float) Math.sin(ib), tx = -oy, ty = ox;
        b.quad(ix + ox * 3, iy + oy * 3, ix - ox * 2 + tx * 3, iy - oy * 2 + ty * 3,
                ix - ox * 2 - tx * 3, iy - oy * 2 - ty * 3, ix + ox * 3, iy + oy * 3, AMBER);
        // Fixed nose mark.
        final float[][] wp = {{-9, 0}, {-4, 0}, {-2, 3}, {0, 0}, {2, 3}, {4, 0}, {9, 0}};
        for (int i = 0; i + 1 < wp.length; i++) {
            b.line(cx + wp[i][0], cy + wp[i][1], cx + wp[i + 1][0], cy + wp[i + 1][1], 1.0f,
                    C_RETICLE);
        }
        // Horizon cues on both sides outside the ring, rotated by the bank angle.
        float hc = (float) Math.cos(bank), hs = (float) Math.sin(bank);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            b.line(cx + sgn * hc * (r + 5), cy + sgn * hs * (r + 5),
                    cx + sgn * hc * (r + 13), cy + sgn * hs * (r + 13), 1.5f, AMBER);
        }
        // Cursor: a small lit diamond riding the mouse, leashed to the center.
        float ux = cursorX * r, uy = cursorY * r, qx = cx + ux, qy = cy + uy;
        float d = 3;
        // The leash is drawn only when the cursor is more than 4 px from the centre.
        if (ux * ux + uy * uy > 16) {
            b.line(cx, cy, qx, qy, 0.6f, C_LEASH);
        }
        b.line(qx, qy - d, qx + d, qy, 1.0f, LABEL);
        b.line(qx + d, qy, qx, qy + d, 1.0f, LABEL);
        b.line(qx, qy + d, qx - d, qy, 1.0f, LABEL);
        b.line(qx - d, qy, qx, qy - d, 1.0f, LABEL);
    }
}
