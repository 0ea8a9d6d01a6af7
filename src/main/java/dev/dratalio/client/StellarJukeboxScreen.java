/*
 * Shows every song of the shared static song list as a row, highlighting the one the jukebox at
 * pos is playing, with a loop toggle and a stop button below. All displayed state is read from the
 * block entity at pos on each frame, and each click only sends an ActionPayload with pos, an
 * action name and a song id to the server, so the screen changes only after the block entity is
 * updated. Each tick checks that the block entity still exists and closes the screen when it does
 * not.
 */
package dev.dratalio.client;

import dev.dratalio.block.StellarJukeboxBlockEntity;
import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.StyledButton;
import dev.dratalio.client.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * L'ecran de la borne a disques stellaires : la liste de ses disques (celui en cours mis en
 * evidence) et les boutons boucler/arreter.
 *
 * <p>L'etat affiche est lu dans le bloc synchronise ; l'ecran se ferme si la borne disparait.</p>
 */
public class StellarJukeboxScreen extends Screen {

    private static final int W = 230, ROW = 20;

    private final BlockPos pos;

    private Button loop, stop;

    /**
     * Set in init from the screen size; listTop, rendering and click tests all derive their
     * positions from these fields.
     */
    private int left, top, h;

    /**
     * The index of a song in this list is its row index, so render and mouseClicked must read the
     * same list in the same order.
     */
    private List<StellarJukeboxBlockEntity.Song> songs() {
        return StellarJukeboxBlockEntity.SONGS;
    }

    private int listTop() {
        return top + 26;
    }

    public StellarJukeboxScreen(BlockPos pos) {
        super(Component.translatable("block.dratalio.stellar_jukebox"));

        this.pos = pos;
    }

    public static void open(BlockPos pos) {
        Minecraft.getInstance().setScreen(new StellarJukeboxScreen(pos));
    }

    /**
     * Returns null when there is no level or the block at pos is no longer a jukebox block entity;
     * render and tick both depend on this null.
     */
    private StellarJukeboxBlockEntity box() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof StellarJukeboxBlockEntity be ? be : null;
    }

    @Override
    protected void init() {
        // Height is a 26-pixel header, one ROW per song and 52 pixels for the status line and
        // buttons; with 5 songs that is 26 + 100 + 52 = 178, and the buttons sit 28 pixels above
        // the bottom.
        this.h = 26 + songs().size() * ROW + 52;
        this.left = (this.width - W) / 2;
        this.top = (this.height - this.h) / 2;

        // The label starts empty because render sets the loop on or loop off text on every frame.
        this.loop = this.addRenderableWidget(StyledButton.of(Button.builder(Component.empty(),
                b -> send("loop", "")).bounds(this.left + 8, this.top + this.h - 28, 120, 20)));

        this.stop = this.addRenderableWidget(StyledButton.of(Button.builder(Component.translatable(
                "screen.dratalio.jukebox.stop"), b -> send("stop", "")).bounds(this.left + W - 96, this.top + this.h - 28, 88, 20)));
    }

    private void send(String action, String song) {
        PacketDistributor.sendToServer(new StellarJukeboxBlockEntity.ActionPayload(this.pos, action, song));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        super.renderBackground(g, mx, my, partialTick);
        // The list well runs from 3 pixels above the first row to 1 pixel below the last.
        int y0 = listTop() - 3, y1 = listTop() + songs().size() * ROW + 1;

        if (Ui.detailed()) {
            Deco.panel(g, this.left, this.top, W, this.h);
            Deco.header(g, this.font, this.left, this.top, W, this.title.getString());
            Deco.well(g, this.left + 5, y0, this.left + W - 5, y1);
        } else {
            Ui.panel(g, this.left, this.top, W, this.h, 4, -267118560, -12037537);
            Ui.title(g, this.font, this.title.getString(), this.left + 7, this.top + 6, -1006534);
            g.fill(this.left + 6, this.top + 18, this.left + W - 6, this.top + 19, -13880256);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);

        StellarJukeboxBlockEntity box = box();
        if (box == null || this.minecraft.level == null) return;
        long now = this.minecraft.level.getGameTime();
        boolean detailed = Ui.detailed();
        // A song counts as current only while playing(now) holds, so a stopped or finished jukebox
        // shows no highlight and disables stop.
        StellarJukeboxBlockEntity.Song current = box.playing(now) ? box.song() : null;

        for (int i = 0; i < songs().size(); i++) {
            StellarJukeboxBlockEntity.Song s = songs().get(i);
            int y = listTop() + i * ROW;
            // Rows are hit-tested over ROW - 2 pixels, leaving a 2-pixel gap, the same band
            // mouseClicked uses.
            boolean on = s == current, hover = mx >= this.left + 6 && mx < this.left + W - 6 && my >= y && my < y + ROW - 2;

            if (on && detailed) Deco.selection(g, this.left + 6, y, this.left + W - 6, y + ROW - 2);
            else if (on || hover)
                g.fill(this.left + 6, y, this.left + W - 6, y + ROW - 2, -14999511);

            g.drawString(this.font, Component.translatable(s.titleKey()),
                    this.left + 12, y + 5, on ? -13454 : -1514798, false);

            String len = time(s.ticks());
            g.drawString(this.font, len, this.left + W - 12 - this.font.width(len), y + 5, -7432799, false);
        }

        // Statut et boutons, relus a chaque image depuis le bloc synchronise.
        int sy = listTop() + songs().size() * ROW + 6;
        g.drawString(this.font, current == null ? Component.translatable("screen.dratalio.jukebox.idle")
                        : Component.translatable("screen.dratalio.jukebox.playing", Component.translatable(current.titleKey())),
                this.left + 10, sy, current == null ? -7432799 : -1514798, false);

        this.loop.setMessage(Component.translatable(box.loop() ? "screen.dratalio.jukebox.loop_on"
                : "screen.dratalio.jukebox.loop_off"));
        this.stop.active = current != null;
    }

    @Override
    public void tick() {
        super.tick();

        // Closing here ends the screen once the jukebox is broken or unloaded.
        if (box() == null) this.onClose();
    }

    private static String time(int ticks) {
        // Ticks are converted to rounded seconds at 20 per second; 3700 ticks gives 185 s, shown
        // as 3:05.
        int s = Math.round(ticks / 20F);

        return s / 60 + ":" + String.format("%02d", s % 60);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {

        // Only left clicks inside the row width are checked; a click in a gap between rows or
        // outside the list falls through to the widgets.
        if (button == 0 && mx >= this.left + 6 && mx < this.left + W - 6) {

            for (int i = 0; i < songs().size(); i++) {
                int y = listTop() + i * ROW;
                if (my >= y && my < y + ROW - 2) {
                    // Sends a play request for the clicked song; the highlight follows only once
                    // the synced block entity reports it.
                    send("play", songs().get(i).id());
                    return true;
                }
            }
        }

        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a singleplayer game running while the screen is open, so game time and playback
        // continue.
        return false;
    }
}
