package dev.dratalio.client.ui;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Marker glyphs and screen projection helpers for directions relative to the camera.
 */
public final class Markers {
    private Markers() {}

    /** Symbology keys drawn by {@link #at}. */
    public enum Kind { PLANET, STAR, ROCKS, TARGET, SHIP, UNKNOWN, ORE, BASE }

    /**
     * Project a direction onto the screen in {@link Draw} coords. Returns null if the point is
     * behind or too far to the side of the camera, or more than 40 px outside the screen.
     */
    public static float[] project(Minecraft mc, Camera cam, Vec3 d,
                                  int w, int h) {
        final Vector3f look = cam.getLookVector();
        final Vector3f up = cam.getUpVector();
        final Vector3f left = cam.getLeftVector();
        final double z = d.x * look.x() + d.y * look.y() + d.z * look.z();
        // Directions behind the camera, or less than about 3° in front of its side plane, are
        // rejected so the division by z below stays bounded.
        if (z <= 0.05 * d.length()) return null;
        // The left vector is negated so screen x grows to the right.
        final double x = -(d.x * left.x() + d.y * left.y() + d.z * left.z());
        final double y = d.x * up.x() + d.y * up.y() + d.z * up.z();
        final double f = focal(mc, h);
        final float sx = (float) (w / 2.0 + x / z * f);
        // Screen y grows downward, so the up component is subtracted.
        final float sy = (float) (h / 2.0 - y / z * f);
        if (!(sx > -40 && sx < w + 40 && sy > -40 && sy < h + 40)) return null;
        return new float[] { sx, sy };
    }

    /** Pinhole focal length in screen pixels for the current FOV option and viewport height. */
    public static double focal(Minecraft mc, int h) {
        // Uses the FOV option value as the vertical field of view; dynamic FOV changes are not
        // included.
        return (h / 2.0) / Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
    }

    /** Signed screen angle of a direction (y-down), for pinned edge markers. */
    public static double edgeAngle(Camera cam, Vec3 d) {
        final Vector3f up = cam.getUpVector();
        final Vector3f left = cam.getLeftVector();
        final double x = -(d.x * left.x() + d.y * left.y() + d.z * left.z());
        final double y = d.x * up.x() + d.y * up.y() + d.z * up.z();
        // Angle 0 points right and positive angles turn clockwise on screen, matching cos/sin use
        // in edge().
        return Math.atan2(-y, x); // negate up: screen y is down
    }

    /** Marker glyph at {@code (sx, sy)} plus an optional name/detail label. */
    public static void at(Draw.Batch b, Kind kind, float sx, float sy,
                          String name, String detail, int color) {
        final float r = symbol(b, kind, sx, sy, color);
        if (name == null && detail == null) return;
        // Labels for markers in the rightmost quarter of the screen are placed to the left and
        // right-aligned.
        final boolean left = sx > b.width() * 0.75f; // flip labels that would run off-screen
        final float x = left ? sx - r - 3 : sx + r + 3;
        // With a detail line the name is raised 5 px so the two-line block stays centred on the
        // glyph.
        float y = detail == null ? sy - 4 : sy - 9;
        if (name != null) {
            final int tw = b.textWidth(name);
            b.text(name, left ? x - tw : x, y, color, true);
            y += 10;
        }
        if (detail != null) {
            final int tw = b.textWidth(detail);
            b.text(detail, left ? x - tw : x, y, Ui.DIM, true);
        }
    }

    /** An edge-clamped chevron pointing towards an off-screen target, with an optional label. */
    public static void edge(Draw.Batch b, double ang, String name, int color) {
        final int w = b.width();
        final int h = b.height();
        final float cx = w / 2f;
        final float cy = h / 2f;
        final float c = (float) Math.cos(ang);
        final float s = (float) Math.sin(ang);
        // Insets of 16 and 14 px keep the chevron and its wings inside the screen on an ellipse
        // near the edges.
        final float px = cx + c * (w / 2f - 16);
        final float py = cy + s * (h / 2f - 14);
        final float qx = -s; // perpendicular (wing direction)
        final float qy = c;
        b.line(px + c * 3, py + s * 3, px - c * 1.5f + qx * 3, py - s * 1.5f + qy * 3, 1f, color);
        b.line(px + c * 3, py + s * 3, px - c * 1.5f - qx * 3, py - s * 1.5f - qy * 3, 1f, color);
        if (name == null) return;
        final int tw = b.textWidth(name);
        // The label is clamped to stay 4 px inside both horizontal screen edges.
        final float tx = Math.max(4, Math.min(w - tw - 4, px - c * 8 - tw / 2f));
        // Near the bottom of the screen the label goes above the chevron, otherwise below it.
        final float ty = py - s * 8 + (s > 0.3f ? -10 : 2);
        b.text(name, Math.round(tx), Math.round(ty), color, true);
    }

    /**
     * Returns the glyph's radius in pixels, used by at() to offset the label clear of it.
     */
    private static float symbol(Draw.Batch b, Kind kind, float x, float y, int color) {
        switch (kind) {
            case PLANET:
                b.arc(x, y, 3f, 0, 2 * Math.PI, 10, 1f, color);
                return 3.5f;
            case STAR:
                b.line(x - 5, y, x - 2, y, 1f, color);
                b.line(x + 2, y, x + 5, y, 1f, color);
                b.line(x, y - 5, x, y - 2, 1f, color);
                b.line(x, y + 2, x, y + 5, 1f, color);
                return 5f;
            case ROCKS:
                dot(b, x - 2, y + 1.5f, color);
                dot(b, x + 2, y + 1.5f, color);
                dot(b, x, y - 2, color);
                return 3f;
            case TARGET:
                b.arc(x, y, 3f, 0, 2 * Math.PI, 10, 1f, color);
                for (int i = 0; i < 4; i++) {
                    final double a = Math.PI / 4 + i * Math.PI / 2;
                    final float dc = (float) Math.cos(a);
                    final float ds = (float) Math.sin(a);
                    b.line(x + dc * 4.5f, y + ds * 4.5f, x + dc * 6.5f, y + ds * 6.5f, 1f, color);
                }
                return 6.5f;
            case SHIP: {
                b.line(x - 3, y - 4.5f, x, y - 1.5f, 1f, color);
                b.line(x + 3, y - 4.5f, x, y - 1.5f, 1f, color);
                dot(b, x, y + 0.5f, color);
                return 4f;
            }
            case UNKNOWN:
                for (int i = 0; i < 6; i++) {
                    final double a = i * Math.PI / 3;
                    b.arc(x, y, 4f, a, a + Math.PI / 6, 2, 1f, color);
                }
                return 4.5f;
            case ORE: {
                // An X mark.
                final float k = 2f;
                b.line(x - k, y - k, x + k, y + k, 1f, color);
                b.line(x - k, y + k, x + k, y - k, 1f, color);
                return 2.5f;
            }
            case BASE: {
                // Small outlined diamond with a short stem above it.
                final float k = 3f;
                b.line(x, y - k, x + k, y, 1f, color);
                b.line(x + k, y, x, y + k, 1f, color);
                b.line(x, y + k, x - k, y, 1f, color);
                b.line(x - k, y, x, y - k, 1f, color);
                b.line(x, y - k - 1.5f, x, y - k - 4f, 1f, color);
                return 3.5f;
            }
            default:
                return 3f;
        }
    }

    private static void dot(Draw.Batch b, float x, float y, int color) {
        b.rect(x - 0.75f, y - 0.75f, x + 0.75f, y + 0.75f, color);
    }
}
