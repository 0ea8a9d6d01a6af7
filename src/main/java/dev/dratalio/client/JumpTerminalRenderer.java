package dev.dratalio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.ui.DisplayFont;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.compat.Iris;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The terminal's four angled control panels, colored with the terminal's {@link Ui.Palette}.
 *
 * <p>The scanner panel shows a position map of the dots {@link TerminalDisplay} gathers, with its
 * reading notes underneath. The other panels show label/value rows; values that start with gauge
 * glyphs are drawn as a ten-cell bar followed by the rest of the reading.
 */
public class JumpTerminalRenderer implements BlockEntityRenderer<JumpTerminalBlockEntity> {
    // One panel texel in world units. Panels are laid out 124 texels wide.
    private static final float SCALE = 1f / 110f;
    private static final int W = 124, LINE = 10;
    private static final int C_EDGE = 0xD0F0A43A;

    // The palette and derived colors for the terminal currently being drawn. Set in
    // {@link #draw} — the renderer is shared across every terminal.
    private Ui.Palette pal = Ui.Palette.NIGHT;
    private int bgColor = pal.ink(0x90);
    private int ruleColor = 0xC0000000 | (pal.line() & 0xFFFFFF);

    // Status color that is swapped for the palette's dim tone.
    private static final int C_NEUTRAL = 0xFF8E95A1;

    private final Font font;

    public JumpTerminalRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    /**
     * Recolor the neutral status color to the palette's dim tone; any other color passes through.
     */
    private int tone(int color) {
        return color == C_NEUTRAL ? pal.dim() : color;
    }

    // While a shader pack is active, panels are not drawn from `render`; they are queued here and
    // drawn later by renderDeferred.
    private record Deferred(JumpTerminalRenderer renderer, JumpTerminalBlockEntity terminal, float partialTick) {}

    private static final List<Deferred> DEFERRED = new ArrayList<>();
    private boolean alarm;
    private int accent;

    /**
     * Draw every deferred panel relative to the camera position {@code cam}: each one gets a fresh
     * {@link PoseStack} offset by its block position, goes through the same {@link #draw}, and the
     * queue is cleared and the buffers flushed with {@code endBatch()}.
     */
    static void renderDeferred(Vec3 cam, MultiBufferSource.BufferSource buffers) {
        for (Deferred d : DEFERRED) {
            BlockPos p = d.terminal().getBlockPos();
            PoseStack pose = new PoseStack();
            pose.translate(p.getX() - cam.x, p.getY() - cam.y, p.getZ() - cam.z);
            d.renderer().draw(d.terminal(), d.partialTick(), pose, buffers);
        }
        // The queue is static and shared by every renderer instance, so it must be emptied each
        // frame or entries would pile up and draw again next frame.
        DEFERRED.clear();
        // Deferred panels are drawn outside the normal block entity pass, so nothing else flushes
        // these buffers; without this they would not show until some later batch.
        buffers.endBatch();
    }

    static void clearDeferred() { DEFERRED.clear(); }

    static boolean hasDeferred() { return !DEFERRED.isEmpty(); }

    @Override
    public void render(JumpTerminalBlockEntity terminal, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // With a shader pack active, queue the panel (never during the shadow pass, at most 64);
        // otherwise draw straight away.
        if (Iris.packActive()) {
            // The cap of 64 bounds the queue if renderDeferred is not reached for a while;
            // terminals past the cap are simply not drawn that frame.
            if (!Iris.shadowPass() && DEFERRED.size() < 64) {
                DEFERRED.add(new Deferred(this, terminal, partialTick));
            }
            // Returning here also drops shadow-pass calls, so panels never cast shadows under a
            // shader pack.
            return;
        }
        draw(terminal, partialTick, pose, buffers);
    }

    private void draw(JumpTerminalBlockEntity terminal, float partialTick, PoseStack pose,
                      MultiBufferSource buffers) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || terminal.getLevel() == null) return;
        if (terminal.isRemoved()) return;
        // A block entity queued before a chunk reload or block replacement can outlive its slot;
        // this skips stale instances so a deferred entry never draws a removed terminal.
        if (terminal.getLevel().getBlockEntity(terminal.getBlockPos()) != terminal) return;
        // Compared squared to avoid a square root: panels are only drawn within 24 blocks (576
        // squared) of the player.
        if (mc.player.distanceToSqr(terminal.getBlockPos().getCenter()) > 24 * 24) return;

        TerminalDisplay.Display d = TerminalDisplay.build(terminal, mc.player, terminal.getLevel());
        Direction face = terminal.getBlockState().getValue(JumpTerminalBlock.FACING);
        float facing = face.toYRot();
        // Alpha factor between 0.84 and 1.0 on a sine of game time; alpha() clamps it at 1, so
        // only the dimming half of the wave shows.
        float flicker = 0.92f + 0.08f * (float) Math.sin((terminal.getLevel().getGameTime() + partialTick) * 0.3);

        // Per-frame state: alarm and accent from the display, colors from the terminal's palette.
        // While the alarm is on, the flicker becomes a hard blink.
        alarm = d.alarm();
        accent = d.accent();
        // Renderer fields are per-frame scratch; they must be reset here before any panel call
        // because one renderer serves every terminal.
        pal = Ui.Palette.of(terminal.palette());
        bgColor = pal.ink(0x90);
        ruleColor = 0xC0000000 | (pal.line() & 0xFFFFFF);
        // Toggles every 3 game ticks between full and 0.55 alpha, replacing the smooth flicker.
        if (alarm) flicker = (terminal.getLevel().getGameTime() / 3) % 2 == 0 ? 1.0f : 0.55f;

        pose.pushPose();
        pose.translate(0.5, 0, 0.5);  // block-local (0,0,0) → center
        if (alarm) {
            // shake, seeded by game time
            Random r = new Random(terminal.getLevel().getGameTime());
            pose.translate((r.nextFloat() - 0.5f) * 0.06f, (r.nextFloat() - 0.5f) * 0.04f, (r.nextFloat() - 0.5f) * 0.06f);
        }
        // 180 minus the facing yaw turns the panel layout so it faces out from the block's front.
        pose.mulPose(Axis.YP.rotationDegrees(180 - facing));

        // Outer: scanner and drive. Inner: navigation and flight.
        panel(pose, buffers, 1.62, 1.45, 0.55, 38, d.scan(), d, flicker);
        panel(pose, buffers, 0.68, 1.95, 0.75, 14, d.nav(), null, flicker);
        panel(pose, buffers, -0.68, 1.95, 0.75, -14, d.flight(), null, flicker);
        panel(pose, buffers, -1.62, 1.45, 0.55, -38, d.drive(), null, flicker);

        pose.popPose();
    }

    // a single angled panel: dark back, top and bottom rules, accent title, label/value rows —
    // or, for the scanner, a position map with its reading notes under it.
    private void panel(PoseStack pose, MultiBufferSource buffers, double x, double y, double z, float yaw,
                       TerminalDisplay.Panel p, TerminalDisplay.Display scan, float flicker) {
        // The scanner's note: split on newlines for a shuttle, otherwise wrapped to the panel;
        // at most three lines.
        List<String> note = scan == null ? List.of()
                : scan.shuttle() ? List.of(scan.scanNote().split("\n"))
                : Ui.wrap(font, scan.scanNote(), W - 8, 2);
        // The wrap allows two lines but a shuttle's note is split on newlines and can be longer,
        // so three is enforced here.
        if (note.size() > 3) note = note.subList(0, 3);
        // Scanner height is 4 lines plus its notes; row panels get at least 4 rows plus one for
        // the title. With 2 notes: 6 lines, 66 texels tall.
        int lines = scan != null ? 4 + note.size() : Math.max(4, p.lines().size()) + 1;
        int h = lines * LINE + 6;

        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(180 + yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-12)); // tilt the panel back
        // Y is negated because text and quads are laid out with y growing downward.
        pose.scale(SCALE, -SCALE, SCALE);

        Matrix4f m = pose.last().pose();
        float x0 = -W / 2f, y0 = -h / 2f;
        int titleColor = accent;
        int labelColor = alarm ? 0xFFB02828 : pal.dim();

        VertexConsumer bg = buffers.getBuffer(RenderType.textBackground());
        int back = alarm ? 0xB0400606 : bgColor;
        int edge = (accent & 0xFFFFFF) | 0xD0000000; // title accent, translucent
        // The background sits furthest back at z -1.0, rules at -0.5 and title runs and map dots
        // at -0.25, so overlaps resolve in that order.
        quad(bg, m, x0, y0, x0 + W, y0 + h, -1.0f, alpha(back, flicker));
        int rule = alarm ? 0xFFB02828 : ruleColor;
        quad(bg, m, x0, y0, x0 + W, y0 + 1, -0.5f, alpha(edge, flicker)); // top accent from title color
        quad(bg, m, x0, y0 + h - 1, x0 + W, y0 + h, -0.5f, alpha(rule, flicker)); // bottom rule
        quad(bg, m, x0, y0 + 11, x0 + W, y0 + 12, -0.5f, alpha(rule, flicker)); // title rule (under the 10px title row)

        // Titles DisplayFont supports are drawn as quads from its runs; any other title is drawn
        // as text further down.
        boolean display = DisplayFont.supports(p.title());
        if (display) DisplayFont.runs(p.title(), (rx, ry, len) -> {
            quad(bg, m, x0 + 4 + rx, y0 + 3 + ry, x0 + 4 + rx + len, y0 + 4 + ry, -0.25f, alpha(titleColor, flicker));
        });

        // The map fills the space between the title rule and the notes; dot coordinates are
        // scaled by its half-width and half-height around its center.
        float noteTop = y0 + h - 1 - LINE * note.size();
        float mapTop = y0 + 13;
        float mapBottom = noteTop - 1;
        float cx = 0;
        float cy = (mapTop + mapBottom) / 2;
        float rxMap = 52f;
        // Three texels are kept clear above and below so markers at the map's edge stay off the
        // rules.
        float ryMap = (mapBottom - mapTop) / 2 - 3;

        if (scan != null) {
            // Dots with a pixel marker are drawn as one quad per '#' of the marker.
            for (TerminalDisplay.Dot dot : scan.map()) {
                String[] rows = Ui.marker(dot.glyph());
                if (rows == null) continue;
                // Rounded to whole texels so marker pixels align with the panel grid; the marker
                // is then centered by subtracting half its size.
                float px = Math.round(cx + dot.x() * rxMap) - rows[0].length() / 2;
                float py = Math.round(cy + dot.y() * ryMap) - rows.length / 2;
                int c = alpha(dot.color(), flicker);
                for (int j = 0; j < rows.length; j++) {
                    for (int i = 0; i < rows[j].length(); i++)
                        if (rows[j].charAt(i) == '#') quad(bg, m, px + i, py + j, px + i + 1, py + j + 1, -0.25f, c);
                }
            }
        } else if (!alarm) {
            // Gauge rows: ten cells, lit for each filled glyph, placed left of the reading that
            // follows the glyphs. Cells are 4 px apart when there is room, 3 px otherwise.
            float ly = y0 + 14;
            for (TerminalDisplay.Line l : p.lines()) {
                String v = l.value();
                if (v.startsWith("▮") || v.startsWith("▯")) {
                    // Only filled glyphs count, so a value with more than ten lights every cell;
                    // cells beyond ten are never drawn.
                    int lit = (int) v.chars().filter(ch -> ch == '▮').count();
                    float rx = x0 + W - 4 - font.width(gaugeValue(v));
                    float room = rx - 4 - (x0 + 4 + font.width(l.label()) + 4);
                    // Ten cells at pitch 4 take 39 texels (9 gaps of 4 plus a 3-wide cell);
                    // otherwise pitch 3 takes 29.
                    int pitch = room >= 39 ? 4 : 3;
                    float sx = rx - 4 - (10 * pitch - 1);
                    for (int i = 0; i < 10; i++)
                        quad(bg, m, sx + i * pitch, ly + 1, sx + i * pitch + pitch - 1, ly + 6, -0.5f,
                                alpha(i < lit ? l.color() : ruleColor, flicker));
                }
                ly += LINE;
            }
        }
        // Text goes after all quads in this buffer; the title only falls back to text when
        // DisplayFont cannot draw it.
        if (!display) text(m, buffers, p.title(), x0 + 4, y0 + 2, titleColor);
        if (scan != null) {
            // Dots without a pixel marker are drawn as their glyph, centered on the position.
            for (TerminalDisplay.Dot dot : scan.map()) {
                if (Ui.marker(dot.glyph()) != null) continue; // drawn in the pass above
                float px = cx + dot.x() * rxMap - font.width(dot.glyph()) / 2f;
                float py = cy + dot.y() * ryMap - 4;
                text(m, buffers, dot.glyph(), px, py, dot.color());
            }
            for (int i = 0; i < note.size(); i++) {
                String n = note.get(i);
                int nw = Math.min(font.width(n), W - 8);
                // Passing x0 + 4 + nw as the right edge makes the note read left-aligned while
                // still shrinking if it overflows.
                value(pose, buffers, n, x0 + 4 + nw, noteTop + LINE * i, W - 8, tone(scan.scanColor()));
            }
        } else {
            float ly = y0 + 14;
            for (TerminalDisplay.Line l : p.lines()) {
                text(m, buffers, l.label(), x0 + 4, ly, labelColor);
                String v = l.value();
                // Under alarm the cells were skipped above, so the raw value with its glyphs is
                // drawn as text instead.
                if (!alarm && (v.startsWith("▮") || v.startsWith("▯"))) {
                    // The cells are drawn above; only the reading after them is text.
                    String rest = gaugeValue(v);
                    text(m, buffers, rest, x0 + W - 4 - font.width(rest), ly, tone(l.color()));
                } else {
                    // Room is the panel width less the label and a 6-texel gap, so long values
                    // shrink rather than overlap the label.
                    value(pose, buffers, v, x0 + W - 4, ly, W - 8 - font.width(l.label()) - 6, tone(l.color()));
                }
                ly += LINE;
            }
        }
        pose.popPose();
    }

    // what follows the gauge glyphs in a row value: everything after the first space, or
    // nothing if there is none
    private static String gaugeValue(String v) {
        int cut = v.indexOf(' ');
        // A gauge value with no space yields an empty reading, so only the cells show.
        return cut < 0 ? "" : v.substring(cut + 1);
    }

    /**
     * Right-align a value ending at panel-local x {@code right}, shrinking it to fit rather than
     * letting it run under the label. Never below 0.75; past that the text is trimmed.
     */
    private void value(PoseStack pose, MultiBufferSource buffers, String v, float right, float y, int room, int color) {
        float scale = 1f;
        int w = font.width(v);
        if (w > room) {
            // Example: a 120-texel value in 100 of room scales to 0.833; at 200 texels the 0.75
            // floor leaves 150, so it is trimmed.
            scale = Math.max(0.75f, (float) room / w);
            if (w * scale > room) { // even 0.75 won't fit: trim to the pixel width we have
                v = Ui.fit(font, v, (int) (room / scale));
                w = font.width(v);
            }
        }
        if (scale == 1f) { text(pose.last().pose(), buffers, v, right - w, y, color); return; }
        pose.pushPose();
        // Moves the baseline down by the height lost in shrinking a 7-texel glyph so scaled text
        // sits on the same line.
        pose.translate(right - w * scale, y + 7 * (1 - scale), 0); // right edge stays put
        pose.scale(scale, scale, 1);
        text(pose.last().pose(), buffers, v, 0, 0, color);
        pose.popPose();
    }

    private void text(Matrix4f m, MultiBufferSource buffers, String s, float x, float y, int color) {
        font.drawInBatch(s, x, y, color, false, m, buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    // an axis-aligned quad in panel-local space, emitted with both windings so it shows from either side
    private static void quad(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        int l = LightTexture.FULL_BRIGHT;
        // Eight vertices: the same rectangle wound one way then the other, so back-face culling
        // cannot hide it.
        vc.addVertex(m, x0, y0, z).setColor(argb).setLight(l);
        vc.addVertex(m, x0, y1, z).setColor(argb).setLight(l);
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(l);
        vc.addVertex(m, x1, y0, z).setColor(argb).setLight(l);
        vc.addVertex(m, x1, y0, z).setColor(argb).setLight(l);
        vc.addVertex(m, x1, y1, z).setColor(argb).setLight(l);
        vc.addVertex(m, x0, y1, z).setColor(argb).setLight(l);
        vc.addVertex(m, x0, y0, z).setColor(argb).setLight(l);
    }

    // scale a 0xAARRGGBB color's alpha by the flicker factor
    private static int alpha(int argb, float f) {
        // Factors above 1 are clamped so alpha never exceeds the original 255 range.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.min(1f, f));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    // the panels reach well outside the block itself, so they are drawn even when the block is
    // off screen
    @Override
    public boolean shouldRenderOffScreen(JumpTerminalBlockEntity t) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(JumpTerminalBlockEntity t) {
        // Grown by 2.5 sideways and 3 upward and downward to cover panels placed up to 1.62 blocks
        // off center and about 2 blocks up.
        return new AABB(t.getBlockPos()).inflate(2.5, 3.0, 2.5);
    }
}
