/*
 * Client screen for the jump terminal block at a fixed position. It draws four console panels from
 * a display snapshot built each frame from the block entity, and turns button presses into
 * TerminalActionPayload packets that carry the block position, an action word and an argument.
 * init lays out the buttons and sends a scan request. tick re-reads the block entity to set each
 * button's visibility, enablement and labels, and closes the screen when the block is gone or the
 * player has walked away. The markers dropdown shares the menu and menuScroll fields between
 * render, mouseClicked and mouseScrolled, and its choice is stored in ClientConfig.PLANET_MARKERS
 * rather than sent to the server.
 */
package dev.dratalio.client;

import dev.dratalio.ClientConfig;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.StyledButton;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.flight.Cruise;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.jump.TerminalActionPayload;
import dev.dratalio.quantum.Quantum;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;
import dev.dratalio.space.StellarBases;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class TerminalScreen extends Screen {
    /**
     * Size of one console panel. The console is a 2x2 grid of panels with an 8-pixel gap, so its
     * full width is PANEL_W * 2 + 8 = 308.
     */
    private static final int PANEL_W = 150;
    private static final int PANEL_H = 74;

    /**
     * Every packet carries this position, and terminal() looks the block entity up here on each
     * call instead of keeping a reference to it.
     */
    private final BlockPos pos;
    private Button engage;
    private Button prev;
    private Button next;
    private Button flight;
    private Button pilot;
    private Button edit;
    private Button markers;
    private Button color;
    /**
     * Replaced in render each frame from the terminal's palette id. It stays NIGHT while no
     * terminal is found.
     */
    private Ui.Palette pal = Ui.Palette.NIGHT;
    /**
     * Top-left corner of the console. It is set in init and used by tick and render to place the
     * colour chip and the panels.
     */
    private int left;
    private int top;

    /** Every button the screen owns, re-styled to the palette each frame. */
    private final java.util.List<StyledButton> buttons = new java.util.ArrayList<>();

    /**
     * Whether the markers dropdown is open. The markers button toggles it, and mouseClicked clears
     * it on any click.
     */
    private boolean menu;
    /**
     * Index of the first option shown in the dropdown. mouseScrolled changes it without bounds,
     * and renderMenu clamps it before drawing.
     */
    private int menuScroll;

    /**
     * The dropdown shows at most six rows, each twelve pixels tall; longer option lists scroll.
     */
    private static final int MENU_ROWS = 6;
    private static final int MENU_ROW = 12;

    public TerminalScreen(BlockPos pos) {
        super(Component.translatable("block.dratalio.jump_terminal"));
        this.pos = pos;
    }

    /**
     * Looked up fresh on every call, so removal or replacement of the block shows at once. Returns
     * null when there is no level or the block at pos is not a jump terminal.
     */
    private JumpTerminalBlockEntity terminal() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity t ? t : null;
    }

    @Override
    protected void init() {
        // init can run more than once for the same screen, for example on resize, so the list is
        // emptied first to drop the previous layout's buttons.
        buttons.clear();
        // A scan action with an empty argument is sent every time the screen is laid out.
        PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "scan", ""));
        // The console is 308 by 232 and centred. On a 427x240 GUI, left = (427 - 308) / 2 = 59 and
        // top = (240 - 232) / 2 = 4.
        int w = PANEL_W * 2 + 8;
        int h = 232;
        this.left = (this.width - w) / 2;
        this.top = (this.height - h) / 2;
        // Button rows start at top + 162 and are spaced 24 pixels apart.
        int by = this.top + PANEL_H * 2 + 14; // a row below the panels

        this.prev = add(Button.builder(Component.literal("◀"), b -> cycle(-1))
                .bounds(this.left, by, 20, 20));
        this.next = add(Button.builder(Component.literal("▶"), b -> cycle(1))
                .bounds(this.left + 24, by, 20, 20));
        // Engage sits flush with the console's right edge and closes the screen right after
        // sending.
        this.engage = add(Button.builder(Component.translatable("terminal.dratalio.engage"), b -> {
            PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "engage", ""));
            onClose();
        }).bounds(this.left + w - 110, by, 110, 20));
        // Drops out of a cruise lane, takes off from a planet, or engages flight in space.
        boolean cruise = Cruise.inLane(this.minecraft.level.dimension(), this.pos.getX());
        boolean planet = Planets.byDimension(this.minecraft.level.dimension()).isPresent();
        // The cruise lane takes precedence over the planet check. In a lane the button sends
        // dropout; otherwise it sends flight, whether the label reads takeoff or engage.
        String key = cruise ? "terminal.dratalio.flight.dropout"
                : planet ? "terminal.dratalio.flight.takeoff" : "terminal.dratalio.flight.engage";
        this.flight = add(Button.builder(Component.translatable(key), b -> {
            PacketDistributor.sendToServer(new TerminalActionPayload(this.pos,
                    cruise ? "dropout" : "flight", ""));
            onClose();
        }).bounds(this.left, by + 24, 150, 20));
        // On a planet this requests atmospheric flight; elsewhere it starts piloting locally.
        this.pilot = add(Button.builder(
                Component.translatable(planet ? "terminal.dratalio.flight.atmo" : "terminal.dratalio.flight.pilot"), b -> {
            if (planet)
                PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "atmo", ""));
            else
                FlightClient.startPiloting(this.pos);
            onClose();
        }).bounds(this.left + w - 150, by + 24, 150, 20));
        // Unlike the flight buttons, edit does not close the screen, so tick can switch its label
        // between edit and validate when the block entity's editing flag changes.
        this.edit = add(Button.builder(editLabel(),
                b -> PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "edit", "")))
                .bounds(this.left, by + 48, 150, 20));
        // Markers toggle a dropdown; it opens below the button, or above when there is no room.
        this.markers = add(Button.builder(markersLabel(), b -> this.menu = !this.menu)
                .bounds(this.left + w - 150, by + 48, 150, 20));

        // Hull colour chip, left of the engage button.
        this.color = add(Button.builder(Component.empty(), b -> nextColor())
                .bounds(this.left + w - 134, by, 20, 20));
    }

    /** Ask the server to switch to the next palette. */
    private void nextColor() {
        // Without a terminal no request is sent.
        JumpTerminalBlockEntity t = terminal();
        if (t == null) return;
        java.util.List<String> ids = JumpTerminalBlockEntity.PALETTES;
        // Takes the palette after the current one and wraps at the end: with three ids and the
        // current one at index 2, (2 + 1) % 3 = 0. An unknown id gives indexOf -1, which selects
        // the first palette.
        String next = ids.get((ids.indexOf(t.palette()) + 1) % ids.size());
        // Only the request is sent. The drawn palette follows the block entity's palette when
        // render next reads it.
        PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "color", next));
    }

    /** Whether the terminal has the radar module that unlocks system-wide markers. */
    private boolean radarAll() {
        JumpTerminalBlockEntity t = terminal();
        return t != null && t.radarModule();
    }

    private Button add(Button.Builder builder) {
        // The styled wrapper is both stored for per-frame restyling and registered as the widget.
        // The button fields therefore hold the same objects that render restyles.
        StyledButton b = StyledButton.of(builder);
        this.buttons.add(b);
        return addRenderableWidget(b);
    }

    private Component editLabel() {
        JumpTerminalBlockEntity t = terminal();
        return Component.translatable(t != null && t.editing()
                ? "terminal.dratalio.ship.validate" : "terminal.dratalio.ship.edit");
    }

    /** The planets in the current system. */
    private java.util.List<PlanetDef> planets() {
        // Without a level or a current system, the list is empty and only the three fixed options
        // remain.
        var sys = minecraft != null && minecraft.level != null
                ? TerminalDisplay.system(minecraft.level) : null;
        return sys == null ? java.util.List.of() : Planets.inSystem(sys.index());
    }

    /** Everything this system offers, in menu order. "all" is always listed and
     *  locked until the radar module is installed. */
    private java.util.List<String> options() {
        // The three fixed choices always come first, so the list never has fewer than three
        // entries and near is always at index 0.
        java.util.List<String> options = new java.util.ArrayList<>(java.util.List.of("near", "all", "none"));
        for (PlanetDef p : planets()) options.add(p.id());
        // Stellar bases in this system, only with the radar module.
        if (radarAll())
            for (StellarBases.Base b : StellarBasesClient.inSystem(system()))
                options.add(StellarBasesClient.id(b));
        return options;
    }

    private StarSystemDef system() {
        return minecraft != null && minecraft.level != null
                ? TerminalDisplay.system(minecraft.level) : null;
    }

    /**
     * Fixed ids use their own translation key. Planet and base ids are shown with the upper-cased
     * name. An id that matches nothing is shown as the raw id.
     */
    private String optionName(String id) {
        if (id.equals("near") || id.equals("all") || id.equals("none"))
            return Component.translatable("terminal.dratalio.markers." + id).getString();
        for (PlanetDef p : planets())
            if (p.id().equals(id)) return Component.translatable(
                    "terminal.dratalio.markers.one", p.displayName().toUpperCase(java.util.Locale.ROOT)).getString();
        for (StellarBases.Base b : StellarBasesClient.inSystem(system()))
            if (StellarBasesClient.id(b).equals(id)) return Component.translatable(
                    "terminal.dratalio.markers.one", b.name().toUpperCase(java.util.Locale.ROOT)).getString();
        return id;
    }

    /** The saved marker preference; a choice not available here (other system,
     *  or locked "all") is shown as "near". */
    private Component markersLabel() {
        String choice = ClientConfig.PLANET_MARKERS.get();
        // options always contains all, so the second test is what hides it while the radar module
        // is missing. The saved value itself is left unchanged.
        boolean shown = options().contains(choice) && (radarAll() || !"all".equals(choice));
        return Component.literal(optionName(shown ? choice : "near"));
    }

    /**
     * The menu box is rows * 12 + 4 tall. It opens 2 pixels below the button if it fits above the
     * screen's bottom edge; otherwise its bottom sits 2 pixels above the button. With six rows the
     * box is 76 tall, so the button's bottom + 78 must not exceed the height.
     */
    private int menuTop(int rows) {
        int below = this.markers.getY() + this.markers.getHeight() + 2;
        return below + rows * MENU_ROW + 4 <= this.height
                ? below : this.markers.getY() - 2 - rows * MENU_ROW - 4;
    }

    private void renderMenu(GuiGraphics g, int mouseX, int mouseY) {
        java.util.List<String> opts = options();
        int rows = Math.min(MENU_ROWS, opts.size());
        // Keeps the visible window inside the list. With 9 options and 6 rows the range is 0..3,
        // and any value mouseScrolled pushed outside is pulled back here.
        this.menuScroll = Math.max(0, Math.min(this.menuScroll, opts.size() - rows));
        int x = this.markers.getX(), w = this.markers.getWidth();
        int y = menuTop(rows);
        g.pose().pushPose();
        // The menu is raised to z 300 so it covers the buttons already drawn beneath it. The
        // tooltip is drawn only after the pose is popped.
        g.pose().translate(0, 0, 300);
        Ui.panel(g, x, y, w, rows * MENU_ROW + 4, 2, pal.bg(), 0xFF8A4A14);
        String choice = ClientConfig.PLANET_MARKERS.get();
        // Only locked rows get a tooltip.
        boolean lockedHover = false;
        for (int i = 0; i < rows; i++) {
            String id = opts.get(this.menuScroll + i);
            int ry = y + 2 + i * MENU_ROW;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + MENU_ROW;
            boolean locked = locked(id);
            // Locked rows get no hover highlight and use the dim colour. The saved choice is drawn
            // in orange and the other rows in light text.
            if (hover && !locked) g.fill(x + 1, ry, x + w - 1, ry + MENU_ROW, pal.hi());
            lockedHover |= hover && locked;
            int color = locked ? pal.dim() : (id.equals(choice) ? 0xFFF0A43A : 0xFFE8E2D2);
            // Names are trimmed to the menu width minus 12 pixels of padding.
            g.drawString(this.font, Ui.fit(this.font, optionName(id), w - 12), x + 7, ry + 2, color, false);
        }
        // The thumb is drawn only when options overflow. Its length is proportional to the visible
        // share, at least 6. With 9 options the track is 72, the bar is 72 * 6 / 9 = 48, and at
        // scroll 3 it sits (72 - 48) * 3 / 3 = 24 pixels down, at the bottom.
        if (opts.size() > rows) {
            int track = rows * MENU_ROW;
            int bar = Math.max(6, track * rows / opts.size());
            int by = y + 2 + (track - bar) * this.menuScroll / Math.max(1, opts.size() - rows);
            g.fill(x + w - 3, by, x + w - 2, by + bar, pal.lineHi());
        }
        g.pose().popPose();
        if (lockedHover)
            g.renderTooltip(this.font, Component.translatable("terminal.dratalio.markers.locked"), mouseX, mouseY);
    }

    /**
     * Only all can be locked, and only while the radar module is absent; planet and base rows are
     * never locked.
     */
    private boolean locked(String id) {
        return "all".equals(id) && !radarAll();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (this.menu) {
            java.util.List<String> opts = options();
            int rows = Math.min(MENU_ROWS, opts.size());
            int x = this.markers.getX(), w = this.markers.getWidth();
            // First row's top, matching renderMenu's y + 2.
            int y = menuTop(rows) + 2;
            this.menu = false; // any click closes; only a pick changes anything
            // Clicking a locked row keeps the menu open.
            if (mx >= x && mx < x + w && my >= y && my < y + rows * MENU_ROW) {
                // Row offset plus scroll, capped at the last option. A click 30 pixels below y
                // with scroll 2 picks 2 + 30 / 12 = index 4.
                String id = opts.get(Math.min(opts.size() - 1, this.menuScroll + (int) ((my - y) / MENU_ROW)));
                if (locked(id)) { this.menu = true; return true; }
                // The pick is stored and saved to client config at once, and the label is
                // refreshed; nothing is sent to the server.
                ClientConfig.PLANET_MARKERS.set(id);
                ClientConfig.PLANET_MARKERS.save();
                this.markers.setMessage(markersLabel());
                return true;
            }
            // The click that closes it must not also click the button beneath.
            if (this.markers.isMouseOver(mx, my)) return true;
        }
        // A click outside both the menu and the markers button still closes the menu and then
        // reaches normal widget handling, so it can press another button.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel notch moves one row, and scrolling up with positive dy lowers the index.
        // Bounds are applied later in renderMenu.
        if (this.menu) { this.menuScroll -= (int) Math.signum(dy); return true; }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    /**
     * Steps through the targets JumpDrive.targets gives for the current system and the terminal's
     * quantum key, then sends the chosen system id as a target action.
     */
    private void cycle(int step) {
        JumpTerminalBlockEntity t = terminal();
        if (t == null || minecraft == null || minecraft.level == null) return;
        var here = TerminalDisplay.system(minecraft.level);
        java.util.List<StarSystemDef> list = JumpDrive.targets(here, t.quantumKey());
        if (list.isEmpty()) return;
        int i = list.indexOf(Planets.systemById(t.target()).orElse(null));
        // If the current target is not in the list, forward starts at the first entry and back at
        // the last. Otherwise floorMod wraps: with 4 targets, stepping -1 from index 0 gives 3.
        int next = i < 0 ? (step > 0 ? 0 : list.size() - 1) : Math.floorMod(i + step, list.size());
        PacketDistributor.sendToServer(new TerminalActionPayload(this.pos, "target", list.get(next).id()));
    }

    @Override
    public void tick() {
        super.tick();
        JumpTerminalBlockEntity t = terminal();
        // 64.0 is a squared distance, so the screen closes once the player is more than 8 blocks
        // from the block's centre, or when the terminal is gone.
        if (t == null || this.minecraft.player == null
                || this.minecraft.player.distanceToSqr(this.pos.getCenter()) > 64.0) {
            onClose();
            return;
        }
        var pose = FlightClient.pose();
        // mine holds only when the flight pose is anchored at this terminal. Then steady needs
        // mode 0; with no pose, or a pose anchored elsewhere, steady is true.
        boolean mine = pose != null && pose.anchor().equals(this.pos);
        boolean steady = !mine || pose.state().mode() == 0;
        boolean inSpace = Planets.systemBySpace(this.minecraft.level.dimension()) != null;
        // The drive is idle and not in a quantum error.
        boolean idle = t.phase() == JumpTerminalBlockEntity.Phase.IDLE && !Quantum.erroring(this.minecraft.level, t);
        boolean editing = t.editing();

        // A shuttle hides the jump row.
        boolean shuttle = Shuttle.is(t);
        this.engage.visible = this.next.visible = this.prev.visible = !shuttle;
        // The colour chip moves to the right edge when the jump row is hidden.
        this.color.setX(this.left + PANEL_W * 2 + 8 - (shuttle ? 20 : 134));
        this.color.active = !shuttle && t.colorModule() && idle;
        // Relabelled every tick so the shown choice follows the radar module being added or
        // removed and a system change.
        this.markers.setMessage(markersLabel());

        // Engage needs all of these: a space dimension, a steady pose, an idle drive, a non-empty
        // target and no editing.
        this.engage.active = inSpace && steady && idle && !t.target().isEmpty() && !editing;
        // FLIGHT: engages only where there is somewhere to fly, or drops you out
        // of a cruise lane when you're steering.
        boolean cruise = Cruise.inLane(this.minecraft.level.dimension(), this.pos.getX());
        boolean canFly = Planets.byDimension(this.minecraft.level.dimension()).isPresent() || inSpace;
        // In a lane, the button works only for a player steering this terminal with a steady pose.
        // Elsewhere it needs a planet or space dimension. Both cases also need idle and not
        // editing.
        this.flight.active = idle && !editing && (cruise ? (mine && steady) : canFly);
        boolean onPlanet = Planets.byDimension(this.minecraft.level.dimension()).isPresent();
        // Off a planet, pilot needs a pose anchored here and steady, so it stays disabled while
        // there is no pose at all.
        this.pilot.active = onPlanet ? (idle && !editing) : (mine && steady);
        this.edit.active = idle && steady;
        this.edit.setMessage(editLabel());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        JumpTerminalBlockEntity t = terminal();
        // The snapshot is rebuilt every frame. Without a terminal or player only the buttons are
        // drawn.
        TerminalDisplay.Display d = t == null || this.minecraft.player == null
                ? null
                : TerminalDisplay.build(t, this.minecraft.player, this.minecraft.level);
        // The snapshot's shuttle flag switches every button to blue accents.
        boolean ice = d != null && d.shuttle();
        this.pal = t == null ? Ui.Palette.NIGHT : Ui.Palette.of(t.palette());
        // Buttons are re-styled every frame to the current palette.
        for (StyledButton b : this.buttons)
            b.accent(ice ? 0xFF6EA8BE : 0xFFF0A43A,
                     ice ? 0xFFA7D3DE : 0xFFFFCB72)
             .palette(this.pal);
        super.render(g, mouseX, mouseY, partialTick);
        // Everything below needs the snapshot; from here on t is also known to be non-null.
        if (d == null) return;

        // The swatch is painted over the chip, whose label is empty.
        swatch(g, this.color);

        // The chrome follows the real state: warning = red, shuttle = blue.
        this.alarm = d.alarm();
        this.accent = d.accent();
        this.shuttle = d.shuttle();

        // On warning the whole console shakes.
        int shake = this.alarm ? (int) (System.currentTimeMillis() / 40L % 3L) - 1 : 0;
        panel(g, this.left + shake, this.top, d.nav());
        panel(g, this.left + PANEL_W + 8 - shake, this.top, d.flight());
        panel(g, this.left, this.top + PANEL_H + 8 + shake, d.drive());
        scan(g, this.left + PANEL_W + 8, this.top + PANEL_H + 8 - shake, d);

        if (this.alarm) {
            // A blinking warning banner across the middle of the console.
            boolean on = System.currentTimeMillis() / 250L % 2L == 0L;
            int w = PANEL_W * 2 + 8, h = 28;
            int cy = this.top + PANEL_H + 4;
            g.fill(this.left - 6, cy - 14, this.left + w + 6, cy + 14,
                    on ? 0xE0B01010 : 0xE0600808);
            g.renderOutline(this.left - 6, cy - 14, w + 12, h, TerminalDisplay.C_ALARM);
            g.pose().pushPose();
            // Translating to the banner's centre before scaling by 2 keeps the enlarged text
            // centred on the console.
            g.pose().translate(this.left + w / 2.0f, cy - 7, 0);
            g.pose().scale(2f, 2f, 1f);
            g.drawCenteredString(this.font,
                    Component.translatable("terminal.dratalio.quantum.error"), 0, 0,
                    on ? 0xFFFFFFFF : TerminalDisplay.C_ALARM_TEXT);
            g.pose().popPose();
        } else if (d.shuttle()) {
            g.drawString(this.font, Component.translatable("terminal.dratalio.shuttle_hint"),
                    this.left, this.top + PANEL_H * 2 + 20, this.pal.dim(), false);
        } else {
            g.drawString(this.font, Component.translatable("terminal.dratalio.choose"),
                    this.left + 50, this.top + PANEL_H * 2 + 20, this.pal.dim(), false);
        }
        // While editing in a cruise lane, remind the player to finish editing.
        if (!this.alarm && t.editing() && Cruise.inLane(this.minecraft.level.dimension(), this.pos.getX()))
            g.drawCenteredString(this.font, Component.translatable("message.dratalio.ship.finish_editing"),
                    this.left + PANEL_W + 4, this.top + PANEL_H * 2 + 14 + 72, this.accent);
        // At most one overlay is drawn per frame: the open menu, else the markers hint, else the
        // chip tooltip.
        if (this.menu) renderMenu(g, mouseX, mouseY);
        else if (this.markers.isHovered())
            g.renderTooltip(this.font, Component.translatable("terminal.dratalio.markers.hint"), mouseX, mouseY);
        else if (mouseX >= this.color.getX() && mouseX < this.color.getX() + this.color.getWidth()
                && mouseY >= this.color.getY() && mouseY < this.color.getY() + this.color.getHeight())
            // Explains whether the colour chip is usable, naming the current palette.
            g.renderTooltip(this.font, Component.translatable(
                    d.shuttle() ? "terminal.dratalio.color.shuttle"
                    : !t.colorModule() ? "terminal.dratalio.color.locked"
                    : "terminal.dratalio.color.hint",
                    Component.translatable(this.pal.key())),
                    mouseX, mouseY);
    }

    /** A three-bar colour swatch on the chip: line colour when inactive, ink when hovered. */
    private void swatch(GuiGraphics g, Button b) {
        // Three 2x10 bars, 4 pixels apart and 5 pixels inside the chip's corner. They share one
        // colour when the chip is inactive or hovered, and are orange, blue and green otherwise.
        int x = b.getX() + 5, y = b.getY() + 5;
        int[] bars = { 0xFFF0A43A, 0xFF6EA8BE, 0xFF779656 };
        for (int i = 0; i < 3; i++) {
            int c = !b.active ? this.pal.line() : b.isHovered() ? this.pal.ink(255) : bars[i];
            g.fill(x + i * 4, y, x + i * 4 + 2, y + 10, c);
        }
    }

    /**
     * Copied from the snapshot in render and read while frame and panel draw.
     */
    private int accent = TerminalDisplay.C_TITLE;
    private boolean alarm;
    private boolean shuttle;

    /** The neutral grey is replaced by the palette's own dim text colour. */
    private int tone(int c) {
        return c == TerminalDisplay.C_DIM ? this.pal.dim() : c;
    }

    /** One console panel: a decorated frame in detailed mode, a plain panel
     *  otherwise; red on alarm, blue on shuttles. */
    private void frame(GuiGraphics g, int x, int y, String title) {
        // Checked on each panel, so the style follows Ui.detailed at draw time.
        if (Ui.detailed()) {
            int lit = Deco.EDGE, dark = Deco.EDGE_DARK, deep = Deco.EDGE_DEEP;
            // Alarm colours take precedence over shuttle colours.
            if (this.alarm) { lit = TerminalDisplay.C_ALARM; dark = TerminalDisplay.C_ALARM_DIM; deep = 0xFF5A1010; }
            else if (this.shuttle) { lit = 0xFF6EA8BE; dark = 0xFF2C5470; deep = 0xFF1D3348; }
            Deco.frame(g, x, y, PANEL_W, PANEL_H,
                    this.alarm ? 0xD0300404 : this.pal.panel(), lit, dark, dark, deep);
            Ui.title(g, this.font, title, x + 6, y + 4, this.accent);
            // A 1-pixel rule under the title, 13 pixels below the panel's top.
            g.fill(x + 4, y + 13, x + PANEL_W - 4, y + 14, dark);
            return;
        }
        // Plain panel: the alarm keeps its red regardless of palette.
        Ui.panel(g, x, y, PANEL_W, PANEL_H, 3,
                this.alarm ? 0xD0300404 : this.pal.panel(),
                this.alarm ? TerminalDisplay.C_ALARM : this.pal.line());
        Ui.header(g, this.font, x, y, PANEL_W, title, this.accent,
                this.alarm ? TerminalDisplay.C_ALARM_DIM : this.pal.line());
    }

    /**
     * Lines start 18 pixels below the top and are 11 apart. The label is on the left and the value
     * is right-aligned 5 pixels from the edge.
     */
    private void panel(GuiGraphics g, int x, int y, TerminalDisplay.Panel p) {
        frame(g, x, y, p.title());
        int ly = y + 18;
        for (TerminalDisplay.Line l : p.lines()) {
            int labelW = this.font.width(l.label());
            // During an alarm, labels use the dim alarm red instead of the palette.
            g.drawString(this.font, l.label(), x + 5, ly, this.alarm ? TerminalDisplay.C_ALARM_DIM : this.pal.dim(), false);
            String v = l.value();
            // A value led by ▮/▯ is drawn as a ten-segment bar followed by the rest of the text.
            if (!this.alarm && (v.startsWith("▮") || v.startsWith("▯"))) {
                // Counts every ▮ in the value, not just the leading run. The remainder is the text
                // after the first space, or empty when there is none.
                int lit = (int) v.chars().filter(ch -> ch == '▮').count();
                int cut = v.indexOf(' ');
                String rest = cut < 0 ? "" : v.substring(cut + 1);
                int rx = x + PANEL_W - 5 - this.font.width(rest);
                g.drawString(this.font, rest, rx, ly, tone(l.color()), false);
                // room lies between the label's end plus 4 and the remainder minus 4. Ten segments
                // at pitch 4 need 10 * 4 - 1 = 39 pixels; pitch 3 needs 29.
                int room = rx - 4 - (x + 5 + labelW + 4);
                int pitch = room >= 39 ? 4 : 3; // tighter segments when space is short
                int sx = rx - 4 - (10 * pitch - 1);
                // Each segment is pitch - 1 wide and 5 tall. The first lit segments take the
                // line's colour and the rest take the palette's line colour.
                for (int i = 0; i < 10; i++)
                    g.fill(sx + i * pitch, ly + 1, sx + i * pitch + pitch - 1, ly + 6,
                            i < lit ? l.color() : this.pal.line());
            } else {
                // Plain values are trimmed to 134 pixels minus the label's width.
                v = Ui.fit(this.font, v, PANEL_W - 10 - labelW - 6);
                g.drawString(this.font, v, x + PANEL_W - 5 - this.font.width(v), ly, tone(l.color()), false);
            }
            ly += 11;
        }
    }

    /**
     * Dot coordinates are scaled by the half-width rx = 65 and the half-height ry around the
     * centre of the space above the note, so a coordinate of 1 lands 10 pixels inside the panel's
     * side.
     */
    private void scan(GuiGraphics g, int x, int y, TerminalDisplay.Display d) {
        frame(g, x, y, d.scan().title());
        // The note sits at the bottom of the panel; the map fills the space above it.
        List<String> note = Ui.wrap(this.font, d.scanNote(), PANEL_W - 10, d.shuttle() ? 3 : 2);
        // With 2 note lines, noteTop = y + 52 and the map spans y + 17 to y + 49, so ry = max(6,
        // 16 - 3) = 13.
        int noteTop = y + PANEL_H - 2 - 10 * note.size();
        int top = y + 17, bottom = noteTop - 3;
        int cx = x + PANEL_W / 2, cy = (top + bottom) / 2;
        int rx = PANEL_W / 2 - 10;
        int ry = Math.max(6, (bottom - top) / 2 - 3);
        for (TerminalDisplay.Dot dot : d.map()) {
            int px = cx + Math.round(dot.x() * rx);
            int py = cy + Math.round(dot.y() * ry);
            // Fall back to drawing the glyph as text when no marker exists for it.
            if (!Ui.marker(g, dot.glyph(), px, py, dot.color()))
                g.drawCenteredString(this.font, dot.glyph(), px, py - 4, dot.color());
        }

        for (int i = 0; i < note.size(); i++)
            g.drawString(this.font, note.get(i), x + 5, noteTop + 10 * i, tone(d.scanColor()), false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the console is open.
        return false;
    }
}
