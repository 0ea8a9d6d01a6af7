package dev.dratalio.client;

import dev.dratalio.abyss.Voyagers;
import dev.dratalio.client.ui.Ui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** The closing scene's subtitles. Each line owns a time slice ({@link Voyagers#start}), reveals letter by
 *  letter, fades in and out, and plays its speaker's voice while it is still revealing. The playback clock
 *  starts from the elapsed ticks passed to {@link #start}. Leaving the dimension mid-scene cancels it with a
 *  fade back in; after the last line the screen fades to black. */
@EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
public final class VoyagerScene {
    private static final int BOTTOM = 84; // subtitle baseline above the hotbar
    private static final int MAX_WIDTH = 400, FADE = 6;
    static final int LINE = 13;
    private static long startMs = -1;
    /** The dimension the scene started in — leaving it mid-scene cancels the playback. */
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> where;
    /** Fade-in clock after the scene was cancelled by a dimension change. */
    private static long openMs = -1; private static final double CHARS_PER_TICK = 1.6;

    private VoyagerScene() {}

    public static void start(int elapsed) {
        // Back-dates the clock by elapsed ticks at 50 ms each, so a scene joined late resumes
        // mid-line.
        startMs = Util.getMillis() - elapsed * 50L;
        var mc = Minecraft.getInstance();
        where = mc.level != null ? mc.level.dimension() : dev.dratalio.abyss.TrueAbyss.LEVEL;
        openMs = -1;
        AbyssMusic.scene();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) { openMs = -1; startMs = -1; }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Leaving the scene's dimension cancels playback and starts a one-second fade back in;
        // this runs before the playback check so the cancel takes effect this frame.
        if (startMs >= 0 && mc.level != null && !mc.level.dimension().equals(where)) { startMs = -1; openMs = Util.getMillis(); }
        if (openMs >= 0) { // fade the world back in after leaving the dimension
            float k = (Util.getMillis() - openMs) / 1000f;
            // Overlay alpha falls from 1 to 0 over one second of wall time.
            if (k >= 1) { openMs = -1; } else { Ui.coverHud(g); g.fill(0, 0, w, h, argb(1 - k, 0)); }
            return;
        }
        if (startMs < 0) return;
        double t = (Util.getMillis() - startMs) / 50.0;
        int total = dev.dratalio.abyss.Voyagers.total();
        if (t >= total) {
            Ui.coverHud(g); // after the last line, fade to black
            // The black cover reaches full opacity 60 ticks (three seconds) after the last line's
            // slot ends.
            g.fill(0, 0, w, h, argb((float) Math.min(1, (t - total) / 60), 0));
            return;
        }
        // Lines and voice are skipped with the GUI hidden, but the end-of-scene fade above still
        // draws.
        if (mc.options.hideGui) return;
        for (int i = 0; i < dev.dratalio.abyss.Voyagers.SPEAKERS.length; i++) {
            double local = t - dev.dratalio.abyss.Voyagers.start(i);
            if (local < 0 || local >= dev.dratalio.abyss.Voyagers.ticks(i)) continue;
            // Alpha ramps over FADE ticks at both ends of the slice; a slice shorter than 2·FADE
            // never reaches full alpha.
            float a = (float) Math.min(1, Math.min(local / FADE, (dev.dratalio.abyss.Voyagers.ticks(i) - local) / FADE));
            draw(g, mc.font, w, h, i, local, a);
        }
    }

    private static void draw(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font,
                             int w, int h, int line, double local, float a) {
        // Below 4 of 255 the frame is skipped, which also skips voice() for it.
        if (a * 255 < 4) return; // too faint to draw
        Ui.coverHud(g); // hide the HUD while a line is shown
        // A speaker label prefixes the line text.
        String prefix = net.minecraft.network.chat.Component.translatable("voyager.dratalio.speaker").getString() + " : ";
        String full = prefix + net.minecraft.network.chat.Component.translatable(Voyagers.key(line)).getString();
        int scale = 1, max = Math.min(MAX_WIDTH, w - 40);
        java.util.List<String> lines = wrap(font, full, max);
        if (line == Voyagers.LAST) {
            // At scale 2 each glyph is twice as wide, so wrapping at half the width gives lines of
            // the same screen width.
            java.util.List<String> big = wrap(font, full, max / 2); // doubled glyphs wrap twice as narrow
            if (big.size() <= 3) { scale = 2; lines = big; }        // a longer last line keeps normal size
        }
        int shown = revealed(prefix, full, local);
        // voice() runs only while characters are still appearing, so the voice lapses about 120 ms
        // after the reveal finishes.
        if (shown < full.length()) voice(line);
        // The block is placed so its last line ends BOTTOM pixels above the screen's bottom edge,
        // whatever the line count or scale.
        drawLines(g, font, lines, shown, w / 2, h - BOTTOM - lines.size() * LINE * scale, scale, Voyagers.color(line), a, true);
    }

    /** Voice pitch per speaker index. */
    private static final float[] PITCH = {1.0f, 1.18f, 0.88f, 0.76f};
    private static Voice voice;

    static int revealed(String prefix, String full, double ticks) {
        // The prefix shows at once, then text reveals at CHARS_PER_TICK; example: 10 ticks reveals
        // 16 characters past the prefix.
        return (int) Math.min(full.length(), prefix.length() + Math.max(0, ticks) * CHARS_PER_TICK);
    }

    static java.util.List<String> wrap(net.minecraft.client.gui.Font font, String text, int max) {
        java.util.List<String> out = new java.util.ArrayList<>();
        var line = new StringBuilder();
        // A single word wider than max still gets its own line, since a break only happens after a
        // non-empty line.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (font.width(next) > max && !line.isEmpty()) { out.add(line.toString()); line.setLength(0); line.append(word); }
            else { line.setLength(0); line.append(next); }
        }
        if (!line.isEmpty()) out.add(line.toString());
        return out;
    }

    /** Draws the wrapped lines centered on {@code cx}, showing only the first {@code shown} characters,
     *  with an optional dark backdrop strip behind each line. */
    static void drawLines(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font,
                                  java.util.List<String> lines, int shown, int cx, int y, int scale, int color, float a, boolean backdrop) {
        int lh = LINE * scale, left = shown;
        for (String l : lines) {
            int lw = font.width(l) * scale, top = y - 3 * scale;
            if (backdrop) g.fill(cx - lw / 2 - 3, top, cx + lw / 2 + 3, top + lh, argb(0.45f * a, 0));
            // left counts down through the shared character budget; it may go negative, so the
            // clamp yields an empty part for lines not yet reached.
            String part = l.substring(0, Math.max(0, Math.min(l.length(), left)));
            // The extra one stands for the space that wrap() removed between lines, keeping counts
            // aligned with the full string.
            left -= l.length() + 1;
            if (!part.isEmpty()) {
                // scale around the line's left edge
                g.pose().pushPose();
                g.pose().translate(cx - lw / 2, y, 0);
                g.pose().scale(scale, scale, 1);
                g.drawString(font, part, 0, 0, argb(a, color), true);
                g.pose().popPose();
            }
            y += lh;
        }
    }

    private static long wanted = -1;

    /** Called per rendered frame: keeps a looping voice playing for the showing line's speaker. */
    static void voice(int line) {
        wanted = Util.getMillis();
        int speaker = dev.dratalio.abyss.Voyagers.SPEAKERS[line];
        var mc = Minecraft.getInstance();
        // A voice that is still playing for the same speaker is kept, so calling this every frame
        // does not restart it.
        if (voice != null && !voice.isStopped() && voice.speaker == speaker) return;
        if (voice != null) voice.done = true; // the outgoing one stops on its next tick
        voice = new Voice(speaker);
        mc.getSoundManager().play(voice); // tickable: stops once wanted lapses
    }

    /** One speaker's voice, head-relative and without attenuation. */
    private static final class Voice extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        final int speaker; boolean done;
        Voice(int speaker) {
            super(dev.dratalio.DratalioSounds.ABYSS_TALK.get(), SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.speaker = speaker;
            looping = true; delay = 0; relative = true;
            attenuation = SoundInstance.Attenuation.NONE; x = 0; y = 0; z = 0;
            volume = 0.6f; pitch = PITCH[speaker];
        }
        /**
         * done handles a change of speaker at once; the timeout handles the reveal ending or the
         * line no longer being drawn.
         */
        @Override public void tick() { if (done || Util.getMillis() - wanted > 120) stop(); } // stops ~120 ms after voice() is no longer called
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0..255 before shifting, so values outside 0..1 cannot spill into the
        // color bits.
        return (Math.max(0, Math.min(255, Math.round(a * 255))) << 24) | (rgb & 0xFFFFFF);
    }

}
