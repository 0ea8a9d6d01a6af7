package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.Config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The in-game settings screen for Dratalio, also reachable from the pause menu. Hosts the galaxy-lighting mode,
 * the UI style, the mod's music volume, the shader compatibility and astre toggles, and the ship / shuttle /
 * station size sliders, which are greyed outside a local world.
 */
public class DratalioSettingsScreen extends Screen {

    /** Button width/height and the vertical gap between the rows. */
    private static final int WIDTH = 204;
    private static final int HEIGHT = 20;
    private static final int GAP = 4;
    /** Extra gap between the option rows and the Done button. */
    private static final int SPLIT_GAP = 12;
    private static final int CONTENT = 248;
    private static final int MARGIN = 8;
    /** One mouse-wheel notch, in pixels. */
    private static final int STEP = 16;

    private final Screen parent;
    /** Widget → tooltip key, so {@link #render} can draw the right hint for whatever the cursor rests on. */
    private final Map<AbstractWidget, String> tips = new HashMap<>();

    /** Top of the scrollable block; current scroll offset; deepest scroll. */
    private int top;
    private int scroll;
    private int maxScroll;

    public DratalioSettingsScreen(Screen parent) {
        super(Component.translatable("menu.dratalio.settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on resize and rebuilds every widget, so old tooltip entries must go.
        tips.clear();
        // Place the block a quarter of the way down, moved up when the 248-pixel content would not
        // fit, but never above the 8-pixel margin.
        top = Math.min(this.height / 4, Math.max(MARGIN, this.height - MARGIN - CONTENT));
        // Scroll is whatever part of the block extends past the bottom margin; it is 0 when
        // everything fits.
        maxScroll = Math.max(0, top + CONTENT + MARGIN - this.height);
        // Keep the previous offset across re-inits (such as a resize), clamped to the new range.
        this.scroll = Math.max(0, Math.min(maxScroll, this.scroll));
        int x = this.width / 2 - WIDTH / 2;
        // Widgets are laid out already shifted by the scroll offset; mouseScrolled then moves them
        // by deltas only.
        int y = this.top - this.scroll + 24;

        // Galaxy lighting — a cycling button.
        this.addRenderableWidget(Button.builder(lighting(), b -> {
            ClientConfig.LIGHTING.set(ClientConfig.LIGHTING.get()
                    == ClientConfig.Lighting.REALISTIC ? ClientConfig.Lighting.ORIGINAL : ClientConfig.Lighting.REALISTIC);
            ClientConfig.LIGHTING.save();
            b.setMessage(lighting());
        }).bounds(x, y, WIDTH, HEIGHT).build());
        // The UI style — classic or detailed.
        this.addRenderableWidget(Button.builder(style(), b -> {
            ClientConfig.UI_STYLE.set(ClientConfig.UI_STYLE.get()
                    == ClientConfig.UiStyle.CLASSIC ? ClientConfig.UiStyle.DETAILED : ClientConfig.UiStyle.CLASSIC);
            ClientConfig.UI_STYLE.save();
            b.setMessage(style());
        }).bounds(x, y + HEIGHT + GAP, WIDTH, HEIGHT).build());

        // Mod music volume — its own dial (see SpaceMusic), saved when the screen closes.
        this.addRenderableWidget(new MusicSlider(x, y + 48, WIDTH, HEIGHT));
        // Shaders compatibility (see ClientConfig.SHADER_COMPAT).
        var shaders = this.addRenderableWidget(Button.builder(shaders(), b -> {
            ClientConfig.SHADER_COMPAT.set(!ClientConfig.SHADER_COMPAT.get());
            ClientConfig.SHADER_COMPAT.save();
            b.setMessage(shaders());
        }).bounds(x, y + 72, WIDTH, HEIGHT).build());
        this.tips.put(shaders, "menu.dratalio.shaders.tooltip");

        // Sizes — editable only on an integrated server (singleplayer / a LAN session this client hosts).
        boolean local = this.minecraft != null && this.minecraft.hasSingleplayerServer();
        this.addRenderableWidget(sizeSlider(x, y + 96, Config.SHIP_EXTRA_SIZE, 50, "menu.dratalio.ship_size", local));
        this.addRenderableWidget(sizeSlider(x, y + 120, Config.SHUTTLE_EXTRA_SIZE, 20, "menu.dratalio.shuttle_size", local));
        var station = new StationSlider(x, y + 144, WIDTH, HEIGHT,
                local ? "menu.dratalio.station_size" : "menu.dratalio.station_size.server");
        station.active = local;
        this.addRenderableWidget(station);

        var astre = this.addRenderableWidget(Button.builder(astre(), b -> {
            ClientConfig.ASTRE_VISUALS.set(!ClientConfig.ASTRE_VISUALS.get());
            ClientConfig.ASTRE_VISUALS.save();
            b.setMessage(astre());
        }).bounds(x, y + 168, WIDTH, HEIGHT).build());
        this.tips.put(astre, "menu.dratalio.astre.tooltip");

        // Done, one extra gap below the option rows.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"),
                b -> onClose()).bounds(x, y + 8 * (HEIGHT + GAP) + SPLIT_GAP, WIDTH, HEIGHT).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The title scrolls with the block.
        g.drawCenteredString(this.font, this.title, this.width / 2, this.top - this.scroll, 0xFFFFFFFF);
        if (this.maxScroll > 0) {
            // A 3px scrollbar along the right edge.
            int track = this.height - MARGIN * 2;
            // The thumb scales with the visible share of the content but stays at least 16 pixels
            // tall.
            int thumb = Math.max(16, track * this.height / (this.height + this.maxScroll));
            // With scroll at maxScroll the thumb sits at the bottom of the track; at 0 it sits at
            // the top.
            int thumbY = MARGIN + (track - thumb) * this.scroll / this.maxScroll;
            g.fill(this.width - 6, MARGIN, this.width - 3, MARGIN + track, 0x40FFFFFF);
            g.fill(this.width - 6, thumbY, this.width - 3, thumbY + thumb, 0xC0FFFFFF);
        }
        // Our own hint box for the one widget the cursor rests on.
        for (Map.Entry<AbstractWidget, String> e : this.tips.entrySet()) {
            if (!e.getKey().visible || !e.getKey().isHovered()) continue;
            this.drawTip(g, Component.translatable(e.getValue()), mouseX, mouseY);
            break;
        }
    }

    /** Tooltip wrap width and line height. */
    private static final int TIP_WIDTH = 170;
    private static final int TIP_LINE = 10;

    private void drawTip(GuiGraphics g, Component text, int mouseX, int mouseY) {
        var lines = this.font.split(text, TIP_WIDTH);
        if (lines.isEmpty()) return;
        int w = 0;
        for (var l : lines) w = Math.max(w, this.font.width(l));
        int h = lines.size() * TIP_LINE;
        int x = mouseX + 12, y = mouseY - 12;
        // When the box would run past the right edge, flip it to the left of the cursor, at least
        // 4 pixels from the edge.
        if (x + w + 4 > this.width) x = Math.max(4, mouseX - 16 - w);
        // Keep the box at least 6 pixels from the top and bottom edges.
        y = Math.max(6, Math.min(y, this.height - h - 6));
        // Lift the box above the widgets so it is not drawn under them.
        g.pose().pushPose();
        // Push it forward in depth so later draws in this frame do not cover it.
        g.pose().translate(0, 0, 400f);
        int bg = 0xF0100010, top = 0x505000FF, bottom = 0x5028007F;
        g.fill(x - 3, y - 4, x + w + 3, y - 3, bg);
        g.fill(x - 3, y + h + 3, x + w + 3, y + h + 4, bg);
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, bg);
        g.fill(x - 4, y - 3, x - 3, y + h + 3, bg);
        g.fill(x + w + 3, y - 3, x + w + 4, y + h + 3, bg);
        g.fillGradient(x - 3, y - 2, x - 2, y + h + 2, top, bottom);
        g.fillGradient(x + w + 2, y - 2, x + w + 3, y + h + 2, top, bottom);
        g.fill(x - 3, y - 3, x + w + 3, y - 2, top);
        g.fill(x - 3, y + h + 2, x + w + 3, y + h + 3, bottom);
        for (int i = 0; i < lines.size(); i++) g.drawString(this.font, lines.get(i), x, y + i * TIP_LINE, 0xFFFFFFFF);
        g.pose().popPose();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (this.maxScroll <= 0) return super.mouseScrolled(mx, my, scrollX, scrollY);
        // The wheel is negative when rolled down, so subtracting it scrolls the content down; one
        // notch moves 16 pixels.
        int next = Math.max(0, Math.min(this.maxScroll, this.scroll - (int) Math.round(scrollY * STEP)));
        int delta = next - this.scroll;
        this.scroll = next;
        // Move every widget by the scroll delta.
        for (var l : this.children()) if (l instanceof AbstractWidget w) w.setY(w.getY() - delta);
        return true;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void removed() {
        super.removed();
        // The slider handlers only keep their values in memory; persist them once, when the screen closes.
        ClientConfig.MOD_MUSIC_VOLUME.save();
        // The size values are only saved on an integrated server, matching when their sliders were
        // active.
        if (this.minecraft != null && this.minecraft.hasSingleplayerServer()) {
            Config.SHIP_EXTRA_SIZE.save();
            Config.SHUTTLE_EXTRA_SIZE.save();
            Config.STATION_MAX_BLOCKS.save();
        }
    }

    /** A local-only integer slider — disabled, with the ".server" label, off an integrated server. */
    private static SizeSlider sizeSlider(int x, int y, ModConfigSpec.IntValue value, int max, String key, boolean local) {
        SizeSlider s = new SizeSlider(x, y, WIDTH, HEIGHT, value, max, local ? key : key + ".server");
        s.active = local;
        return s;
    }

    private static final class SizeSlider extends AbstractSliderButton {
        private final ModConfigSpec.IntValue config;
        private final int max;
        private final String key;

        SizeSlider(int x, int y, int w, int h, ModConfigSpec.IntValue config, int max, String key) {
            // The slider position is value / max, so a config of 25 with max 50 starts at the
            // midpoint.
            super(x, y, w, h, Component.translatable(key, config.get()), (double) config.get() / max);
            this.config = config;
            this.max = max;
            this.key = key;
        }

        /**
         * A slider at 0.5 with max 50 gives 25 blocks.
         */
        private int blocks() { return (int) Math.round(this.value * this.max); }

        @Override protected void updateMessage() { this.setMessage(Component.translatable(key, blocks())); }
        @Override protected void applyValue() { this.config.set(blocks()); }
    }

    /** The station block budget, in steps of 5000 from 5000 up to 500000. */
    private static final class StationSlider extends AbstractSliderButton {
        private static final int MIN = 5000, MAX = 500000, STEP = 5000;
        private final String key;

        StationSlider(int x, int y, int w, int h, String key) {
            super(x, y, w, h, label(key, Config.STATION_MAX_BLOCKS.get()),
                    (double) (Config.STATION_MAX_BLOCKS.get() - MIN) / (MAX - MIN));
            this.key = key;
        }

        /**
         * Snaps to multiples of 5000 counted from MIN; a slider at 0.5 gives 5000 + 50 * 5000 =
         * 255000.
         */
        private int blocks() { return MIN + (int) Math.round(this.value * (MAX - MIN) / STEP) * STEP; }

        /** Thousands separated by a space. */
        private static Component label(String key, int blocks) {
            // 255000 is formatted as "255,000" in the root locale, then shown as "255 000".
            return Component.translatable(key, String.format(Locale.ROOT, "%,d", blocks).replace(',', ' '));
        }

        @Override protected void updateMessage() { this.setMessage(label(key, blocks())); }
        @Override protected void applyValue() { Config.STATION_MAX_BLOCKS.set(blocks()); }
    }

    /** The music level as a label — a word for silence, a percentage otherwise. */
    private static Component music(double v) {
        return Component.translatable("menu.dratalio.music",
                v <= 0 ? Component.translatable("menu.dratalio.music.off")
                       : Component.literal(Math.round(v * 100) + " %"));
    }

    /** The mod's own music volume as a 0..1 slider (0 = silent), stored in whole percent. */
    private static final class MusicSlider extends AbstractSliderButton {
        MusicSlider(int x, int y, int w, int h) {
            super(x, y, w, h, music(ClientConfig.MOD_MUSIC_VOLUME.get()), ClientConfig.MOD_MUSIC_VOLUME.get());
        }

        @Override protected void updateMessage() { this.setMessage(music(this.value)); }
        @Override protected void applyValue() {
            // Round to the nearest percent.
            ClientConfig.MOD_MUSIC_VOLUME.set(Math.round(this.value * 100) / 100.0);
        }
    }

    private static Component lighting() {
        String mode = ClientConfig.LIGHTING.get() == ClientConfig.Lighting.REALISTIC ? "realistic" : "original";
        return Component.translatable("menu.dratalio.lighting",
                Component.translatable("menu.dratalio.lighting." + mode));
    }

    private static Component shaders() {
        return Component.translatable("menu.dratalio.shaders",
                Component.translatable(ClientConfig.SHADER_COMPAT.get()
                        ? "menu.dratalio.shaders.on" : "menu.dratalio.shaders.off"));
    }

    private static Component astre() {
        return Component.translatable("menu.dratalio.astre",
                Component.translatable(ClientConfig.ASTRE_VISUALS.get()
                        ? "menu.dratalio.astre.on" : "menu.dratalio.astre.off"));
    }

    private static Component style() {
        String mode = ClientConfig.UI_STYLE.get() == ClientConfig.UiStyle.CLASSIC ? "classic" : "detailed";
        return Component.translatable("menu.dratalio.ui",
                Component.translatable("menu.dratalio.ui." + mode));
    }

    /** Adds the "Dratalio" button to the in-game pause menu. */
    @EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
    public static final class PauseButton {
        private PauseButton() {}

        @SubscribeEvent
        public static void onInit(ScreenEvent.Init.Post event) {
            if (!(event.getScreen() instanceof PauseScreen screen)) return;
            // Anchor our button just under the lowest visible widget of the menu, kept on screen.
            int bottom = Integer.MIN_VALUE;
            for (GuiEventListener l : event.getListenersList())
                if (l instanceof AbstractWidget w && w.visible)
                    bottom = Math.max(bottom, w.getY() + w.getHeight());
            // With no visible widgets there is nothing to anchor to, so the menu is left
            // unchanged.
            if (bottom == Integer.MIN_VALUE) return;             // no buttons to anchor to — leave the menu as is
            // Kept at least 4 pixels above the bottom edge, even if that means overlapping the
            // lowest widget.
            int y = Math.min(bottom + 4, screen.height - HEIGHT - 4);
            event.addListener(Button.builder(Component.translatable("menu.dratalio.settings"), b ->
                            Minecraft.getInstance().setScreen(new DratalioSettingsScreen(screen)))
                    .bounds(screen.width / 2 - WIDTH / 2, y, WIDTH, HEIGHT).build());
        }
    }
}
