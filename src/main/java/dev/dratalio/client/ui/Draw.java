package dev.dratalio.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;

/** Primitive shapes drawn into a {@link GuiGraphics} buffer, in screen pixels, positions relative to the current pose. */
public final class Draw {
    private Draw() {}

    /**
     * 2D drawing context over one GUI buffer. Shapes are written to the buffer immediately;
     * text drawn with {@code Font} is queued and drawn in {@link #end()}.
     */
    public static final class Batch {
        private final GuiGraphics g;
        private final Font font;
        private final com.mojang.blaze3d.vertex.VertexConsumer vc;
        private final org.joml.Matrix4f m;
        /**
         * Each entry is {text, x, y, color, shadow}; end() casts them back in that order, so the
         * layout must stay in step with text().
         */
        private final java.util.List<Object[]> texts = new java.util.ArrayList<>();
        private boolean display;

        public Batch(GuiGraphics g, Font font) {
            this.g = g;
            this.font = font;
            // The buffer and pose matrix are captured once here, so pose pushes or translations
            // made after construction do not move shapes drawn through this batch.
            this.vc = g.bufferSource().getBuffer(RenderType.gui());
            // Shapes and queued text both use this matrix, so all positions are relative to the
            // pose in effect when the batch was created.
            this.m = g.pose().last().pose();
        }

        public Font font() {
            return font;
        }

        /** Switch to the custom display font for HUD text in this batch. */
        public Batch display() {
            this.display = true;
            return this;
        }

        /** Trim {@code s} with a trailing dot to fit {@code width} px, in the batch's active font. */
        public String fit(String s, int width) {
            // A string that already fits is returned unchanged, with no dot appended.
            if (textWidth(s) <= width) return s;
            if (display && DisplayFont.supports(s)) {
                String t = s.stripTrailing();
                // Drops one character at a time, trimming any space it exposes, until text plus
                // dot fits; if nothing fits the result is just ".".
                while (!t.isEmpty() && DisplayFont.width(t + ".") > width) {
                    t = t.substring(0, t.length() - 1).stripTrailing();
                }
                return t + ".";
            }
            // Strings the display font cannot cover fall back to the regular font trimming,
            // matching how textWidth measures them.
            return Ui.fit(font, s, width);
        }

        /** Pixel width of {@code s} in the batch's active font. */
        public int textWidth(String s) {
            // Width must use the same font choice as text(), or labels measured here and drawn
            // there would misalign.
            return display && DisplayFont.supports(s) ? DisplayFont.width(s) : font.width(s);
        }

        public int width() {
            return g.guiWidth();
        }

        public int height() {
            return g.guiHeight();
        }

        public void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
            Draw.quad(vc, m, x0, y0, x1, y1, x2, y2, x3, y3, color);
        }

        public void rect(float x0, float y0, float x1, float y1, int color) {
            Draw.quad(vc, m, x0, y0, x1, y0, x1, y1, x0, y1, color);
        }

        public void line(float x0, float y0, float x1, float y1, float w, int color) {
            Draw.line(vc, m, x0, y0, x1, y1, w, color);
        }

        public void arc(float cx, float cy, float r, double a0, double a1, int n, float w, int color) {
            Draw.arc(vc, m, cx, cy, r, a0, a1, n, w, color);
        }

        /** Horizontal gradient quad: {@code left} at x0, {@code right} at x1. */
        public void fade(float x0, float y0, float x1, float y1, int left, int right) {
            // Vertices go x0,y0 then x0,y1, x1,y1, x1,y0 so the winding matches the one quad()
            // emits after its swap.
            vc.addVertex(m, x0, y0, 0).setColor(left);
            vc.addVertex(m, x0, y1, 0).setColor(left);
            vc.addVertex(m, x1, y1, 0).setColor(right);
            vc.addVertex(m, x1, y0, 0).setColor(right);
        }

        /**
         * Text. While {@link #display()} is active and {@code s} is fully covered by
         * {@link DisplayFont}, the glyphs are drawn right away as pixel rects; anything else
         * is queued and drawn with {@code Font} in {@link #end()}.
         */
        public void text(String s, float x, float y, int color, boolean shadow) {
            if (display && DisplayFont.supports(s)) {
                // Display-font glyphs are whole-pixel rects, so the origin is rounded to keep them
                // on the pixel grid.
                int px = Math.round(x);
                int py = Math.round(y);
                if (shadow) {
                    // Shadow keeps alpha and divides each RGB channel by four; masking with
                    // 0xFCFCFC first stops bits shifting into the channel below, e.g. 0xFFFFFFFF
                    // gives 0xFF3F3F3F.
                    glyphs(s, px + 1, py + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
                }
                glyphs(s, px, py, color);
                return;
            }
            texts.add(new Object[] { s, x, y, color, shadow });
        }

        private void glyphs(String s, int x, int y, int color) {
            // Each run is a horizontal strip len pixels wide and one pixel tall, offset from the
            // glyph origin.
            DisplayFont.runs(s, (rx, ry, len) -> rect(x + rx, y + ry, x + rx + len, y + ry + 1, color));
        }

        /** Draw all deferred text (on top), flush buffers, and close the batch. */
        public void end() {
            // Queued font text is drawn after every shape in the batch, so it always lands on top
            // of them.
            for (Object[] t : texts) {
                font.drawInBatch((String) t[0], (Float) t[1], (Float) t[2], (Integer) t[3], (Boolean) t[4],
                        m, g.bufferSource(), Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            }
            // Without this flush neither the shapes nor the queued text reach the screen; the
            // batch should not be used after end().
            g.flush();
        }
    }

    /** Plain filled convex quad into {@code vc} (positions relative to poses already folded into {@code m}). */
    public static void quad(
            com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        // Swap corners 1 and 3 when the quad is wound the other way, so every quad is emitted
        // with the same winding.
        if ((x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0) < 0f) {
            float tx = x1;
            float ty = y1;
            x1 = x3;
            y1 = y3;
            x3 = tx;
            y3 = ty;
        }
        vc.addVertex(m, x0, y0, 0).setColor(color);
        vc.addVertex(m, x3, y3, 0).setColor(color);
        vc.addVertex(m, x2, y2, 0).setColor(color);
        vc.addVertex(m, x1, y1, 0).setColor(color);
    }

    /** A line segment as a thin quad of width {@code w}. */
    public static void line(
            com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float x0, float y0, float x1, float y1, float w, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction for the normal, and dividing by len would give
        // NaN corners.
        if (len < 1.0E-4f) return;
        // (nx, ny) is the unit normal scaled to half the width, so the quad spans w pixels centred
        // on the segment.
        float nx = -dy / len * w / 2f;
        float ny = dx / len * w / 2f;
        quad(vc, m, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny, color);
    }

    /** A screen-space arc (radians, y-down) as {@code n} chained segments. */
    public static void arc(
            com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float cx, float cy, float r, double a0, double a1, int n, float w, int color) {
        float px = cx + (float) Math.cos(a0) * r;
        float py = cy + (float) Math.sin(a0) * r;
        // n must be at least 1 to draw anything; with n 0 or less the loop never runs.
        for (int i = 1; i <= n; i++) {
            double b = a0 + (a1 - a0) * i / n;
            float qx = cx + (float) Math.cos(b) * r;
            float qy = cy + (float) Math.sin(b) * r;
            line(vc, m, px, py, qx, qy, w, color);
            px = qx;
            py = qy;
        }
    }

    /** Quad with a distinct color at each corner (bilinear). */
    public static void quad(
            com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
            int c0, int c1, int c2, int c3) {
        // Unlike the single-colour quad this swaps the emit order rather than the corners, so each
        // colour stays attached to its own corner.
        if ((x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0) < 0f) {
            vc.addVertex(m, x0, y0, 0).setColor(c0);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
        } else {
            vc.addVertex(m, x0, y0, 0).setColor(c0);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
        }
    }

    // ---- vignette shading ----

    /**
     * Coverage of {@code steps} stacked layers at offset {@code x} (0..1) for strength {@code c}
     * (clamped to 0..0.999). Zero at or beyond {@code x = 1} and for a non-positive strength.
     */
    public static float stacked(int steps, float c, double x) {
        // The check on x comes before clamping, so any x at or past 1 gives no coverage.
        if (x >= 1.0) return 0f;
        // Capping below 1 keeps 1 - cc·t² and 1 - √cc·t above zero, so both logarithms stay finite
        // when t is 1.
        final double cc = Math.min(0.999, Math.max(0.0, c));
        if (cc <= 0.0) return 0f;
        // Negative x is treated as 0, giving t at most 1.
        final double t = 1.0 - Math.max(0.0, x);
        final double rc = Math.sqrt(cc);
        final double integral =
                t * Math.log(1.0 - cc * t * t) - 2.0 * t + Math.log((1.0 + rc * t) / (1.0 - rc * t)) / rc;
        // Result is 1 - exp(steps·integral), so more steps give a larger result for the same
        // integral.
        return (float) (1.0 - Math.exp(steps * integral));
    }

    /**
     * A screen-filling elliptical vignette as a polar grid of rings: {@code alpha} is evaluated at
     * {@code 0} on the ellipse touching the screen edges and at {@code 1} on the innermost ring.
     *
     * @param depth fraction of the half-screen radius covered by the rings inside the edge ellipse
     */
    public static void vignette(net.minecraft.client.gui.GuiGraphics g, int w, int h, float depth, int rgb,
                                java.util.function.DoubleUnaryOperator alpha) {
        final int rings = 24;
        final int segments = 64;
        final com.mojang.blaze3d.vertex.VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        final org.joml.Matrix4f m = g.pose().last().pose();
        final float cx = w / 2f;
        final float cy = h / 2f;

        // depth above 1 clamps the inner radius at the centre rather than going negative.
        final double d0 = Math.max(0, 1.0 - depth);
        final double[] d = new double[rings + 2];
        final int[] col = new int[d.length];
        // Ring radii run evenly from d0 up to 1.0, the ellipse that touches the screen edges; e.g.
        // depth 0.25 gives d0 0.75 and steps of about 0.0104.
        for (int k = 0; k <= rings; k++) d[k] = d0 + (1.0 - d0) * k / rings;
        d[d.length - 1] = 1.5; // extra ring carries the edge colour past the screen corners
        for (int k = 0; k < d.length; k++) {
            // x maps radius 1.0 to 0 and radius d0 to 1; the outer 1.5 ring clamps to 0 so it
            // keeps the edge colour. With depth 0 every ring uses alpha(0).
            final double x = depth <= 0f ? 0 : Math.max(0, Math.min(1, (1.0 - d[k]) / depth));
            col[k] = alpha(0xFF000000 | rgb, (float) alpha.applyAsDouble(x));
        }

        for (int j = 0; j < segments; j++) {
            final double a0 = 2.0 * Math.PI * j / segments;
            final double a1 = 2.0 * Math.PI * (j + 1) / segments;
            // Cosine is scaled by cx and sine by cy, which stretches the circle into an ellipse
            // matching the screen aspect.
            final float c0 = (float) Math.cos(a0) * cx;
            final float s0 = (float) Math.sin(a0) * cy;
            final float c1 = (float) Math.cos(a1) * cx;
            final float s1 = (float) Math.sin(a1) * cy;
            for (int k = 0; k + 1 < d.length; k++) {
                // Bands fully transparent at both edges are skipped to save vertices.
                if ((col[k] >>> 24) == 0 && (col[k + 1] >>> 24) == 0) continue;
                final float r0 = (float) d[k];
                final float r1 = (float) d[k + 1];
                quad(vc, m,
                        cx + c0 * r0, cy + s0 * r0,
                        cx + c0 * r1, cy + s0 * r1,
                        cx + c1 * r1, cy + s1 * r1,
                        cx + c1 * r0, cy + s1 * r0,
                        col[k], col[k + 1], col[k + 1], col[k]);
            }
        }
        g.flush();
    }

    /**
     * A vertical vignette across the full screen: strips from the bottom edge up to {@code (1-depth)·h},
     * colour from {@code alpha(0)} at the edge to {@code alpha(1)} at the top of the band.
     */
    public static void fromBottom(net.minecraft.client.gui.GuiGraphics g, int w, int h, float depth, int rgb,
                                  java.util.function.DoubleUnaryOperator alpha) {
        final int strips = 24;
        final com.mojang.blaze3d.vertex.VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        final org.joml.Matrix4f m = g.pose().last().pose();
        for (int k = 0; k < strips; k++) {
            final double x0 = (double) k / strips;
            final double x1 = (double) (k + 1) / strips;
            final int cb = alpha(0xFF000000 | rgb, (float) alpha.applyAsDouble(x0));
            final int ct = alpha(0xFF000000 | rgb, (float) alpha.applyAsDouble(x1));
            if ((cb >>> 24) == 0 && (ct >>> 24) == 0) continue;
            // x0 = 0 sits at the bottom edge h and x1 = 1 at h·(1 - depth); y decreases upward.
            final float yb = (float) (h - h * depth * x0);
            final float yt = (float) (h - h * depth * x1);
            // The top corners get ct and the bottom corners cb, giving a vertical gradient across
            // the full width.
            quad(vc, m, 0, yt, 0, yb, w, yb, w, yt, ct, cb, cb, ct);
        }
        g.flush();
    }

    /**
     * A soft radial glow at {@code (cx,cy)} graded from {@code inner} (centre) to {@code outer} (rim),
     * as concentric quad rings with smoothstep-eased colour steps.
     */
    public static void glow(net.minecraft.client.gui.GuiGraphics g, float cx, float cy, float r,
                            int inner, int outer) {
        final int rings = 8;
        final int segments = 48;
        final com.mojang.blaze3d.vertex.VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        final org.joml.Matrix4f m = g.pose().last().pose();
        final int[] col = new int[rings + 1];
        for (int k = 0; k <= rings; k++) {
            final float t = k / (float) rings;
            final float f = t * t * (3f - 2f * t); // smoothstep
            col[k] = mix(inner, outer, f);
        }
        for (int j = 0; j < segments; j++) {
            final double a0 = 2.0 * Math.PI * j / segments;
            final double a1 = 2.0 * Math.PI * (j + 1) / segments;
            final float c0 = (float) Math.cos(a0) * r;
            final float s0 = (float) Math.sin(a0) * r;
            final float c1 = (float) Math.cos(a1) * r;
            final float s1 = (float) Math.sin(a1) * r;
            for (int k = 0; k < rings; k++) {
                // Ring radii are fractions of r, from the centre at 0 out to the rim at r; the
                // innermost ring meets at a single point.
                final float r0 = k / (float) rings;
                final float r1 = (k + 1) / (float) rings;
                quad(vc, m,
                        cx + c0 * r0, cy + s0 * r0,
                        cx + c0 * r1, cy + s0 * r1,
                        cx + c1 * r1, cy + s1 * r1,
                        cx + c1 * r0, cy + s1 * r0,
                        col[k], col[k + 1], col[k + 1], col[k]);
            }
        }
        g.flush();
    }

    /** Per-channel linear mix of two ARGB colours at {@code t} in {@code [0,1]}. */
    private static int mix(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            final int ca = (a >>> shift) & 0xFF;
            final int cb = (b >>> shift) & 0xFF;
            // Each channel is rounded on its own and masked to 8 bits before being shifted back
            // into place.
            out |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return out;
    }

    /** Replace {@code argb}'s alpha with {@code a} (0..1), keeping its RGB. */
    public static int alpha(int argb, float a) {
        // a is clamped to 0..1 by the byte range, so values outside still give a valid alpha.
        final int alpha = Math.max(0, Math.min(255, Math.round(a * 255f)));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

}
