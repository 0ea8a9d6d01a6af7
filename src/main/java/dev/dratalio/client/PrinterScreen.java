/*
 * Client screen for one printer block entity at a fixed position. It reads that block entity's
 * state on each tick and frame, and only ever changes the job by sending string-keyed payloads
 * ("status", "print", "repair", "collect", "cancel") to the server. init centres the panel, asks
 * for status, restores the selection to the running job and builds the two buttons. tick rebuilds
 * the repair rows, clamps selection and scroll, and relabels and enables the buttons. The render
 * methods draw the list, the selected row's details and the job status, using the same flat row
 * index as repairAt and mouseClicked.
 */
package dev.dratalio.client;

import dev.dratalio.block.MatterPrinterBlockEntity;
import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.StyledButton;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.print.MatterPrinting;
import dev.dratalio.print.PrintRecipes;
import dev.dratalio.print.PrinterActionPayload;
import dev.dratalio.print.Repairs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Matter Printer's terminal. A two-column screen: blueprints and
 * then every repairable item in your inventory on the left, details of
 * the selected row on the right, job status below. Selection is tracked
 * by index (blueprints first, then repairs). Buttons send actions to
 * the server.
 */
public class PrinterScreen extends Screen {
    /**
     * Panel size in GUI pixels; every other coordinate in the screen is an offset from left and
     * top within this box.
     */
    private static final int W = 320;
    private static final int H = 214;
    /**
     * Width of the list column; row hit-testing, name truncation and the scrollbar all derive from
     * it.
     */
    private static final int LIST_W = 120;
    private static final int ROW = 22;

    /**
     * Colours are packed ARGB with the alpha in the high byte, so the background's 0xF0 alpha
     * leaves it slightly translucent.
     */
    private static final int C_BG = 0xF0141820;
    private static final int C_BORDER = 0xFF2C3440;
    private static final int C_TEXT = 0xFFE8E2D2;
    private static final int C_DIM = 0xFF8E95A1;
    private static final int C_OK = 0xFF8CC084;
    private static final int C_BAD = 0xFFE5604A;
    private static final int C_ACCENT = 0xFFF0A43A;
    private static final int C_SEL = 0xFF1B2029;

    /**
     * The only link to the printer: printer() resolves it again on every call instead of keeping a
     * reference.
     */
    private final BlockPos pos;
    /**
     * Top-left corner of the panel, set in init from the current screen size.
     */
    private int left;
    private int top;
    /** Flat selection index: blueprints first, then {@link #repairs}. */
    private int selected;
    /**
     * Flat index of the first visible row, held within 0 to total() minus VISIBLE (and never below
     * 0) by init, tick and mouseScrolled.
     */
    private int scroll;
    private static final int VISIBLE = 6;

    /**
     * Created in init and relabelled or toggled in tick, which therefore depends on init having
     * run first.
     */
    private Button action;
    private Button cancel;

    /** One repairable item found in the player's inventory. */
    private record RepairRow(int slot, ItemStack item, Repairs.Cost cost) {}

    /** Recomputed every tick from the player's inventory. */
    private List<RepairRow> repairs = List.of();

    public PrinterScreen(BlockPos pos) {
        super(Component.translatable("block.dratalio.matter_printer"));
        this.pos = pos;
    }

    /**
     * Returns null when there is no level or the block at pos is no longer a printer, so every
     * caller checks for null before use.
     */
    private MatterPrinterBlockEntity printer() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof MatterPrinterBlockEntity p ? p : null;
    }

    @Override
    protected void init() {
        // Ask for fresh state whenever the screen opens.
        PacketDistributor.sendToServer(new PrinterActionPayload(pos, "status", ""));
        // Centres the panel, for example on a 480-wide screen: (480 - 320) / 2 = 80.
        left = (width - W) / 2;
        top = (height - H) / 2;
        MatterPrinterBlockEntity p = printer();
        repairs = findRepairs();
        // Preselects the running job's row; when indexOf finds no match it returns -1 and the max
        // clamps the selection to the first row.
        if (p != null && p.blueprint() != null) selected = Math.max(0, PrintRecipes.ALL.indexOf(p.blueprint()));
        // Scrolls the selected row to the top where possible; with selected 10 and 12 rows this
        // gives min(10, 6) = 6, and the outer max covers lists shorter than VISIBLE.
        scroll = Math.max(0, Math.min(selected, total() - VISIBLE));

        // Starts with an empty label because tick sets the real text (collect, repair or print) on
        // every tick.
        action = addRenderableWidget(StyledButton.of(Button.builder(Component.empty(), b -> act())
                .bounds(left + W - 118, top + H - 28, 110, 20)));
        // Placed to the left of the action button; tick shows it only while a job is running.
        cancel = addRenderableWidget(StyledButton.of(Button.builder(
                Component.translatable("printer.dratalio.cancel"),
                b -> PacketDistributor.sendToServer(new PrinterActionPayload(pos, "cancel", "")))
                .bounds(left + W - 200, top + H - 28, 78, 20)));
    }

    /** Collect when done, otherwise act on the selected row. */
    private void act() {
        MatterPrinterBlockEntity p = printer();
        if (p == null || minecraft.level == null) return;
        // A finished job takes priority: collecting is sent whatever row is selected.
        if (p.ready(minecraft.level.getGameTime())) {
            PacketDistributor.sendToServer(new PrinterActionPayload(pos, "collect", ""));
        } else if (!p.busy()) {
            // Repair rows send the inventory slot number as text; blueprint rows send the
            // blueprint id, since the selected index is then below the blueprint count.
            RepairRow r = repairAt(selected);
            if (r != null) {
                PacketDistributor.sendToServer(new PrinterActionPayload(pos, "repair", String.valueOf(r.slot())));
            } else {
                PacketDistributor.sendToServer(new PrinterActionPayload(pos, "print", PrintRecipes.ALL.get(selected).id()));
            }
        }
    }

    /** Every repairable item in the player's inventory, in slot order. */
    private List<RepairRow> findRepairs() {
        List<RepairRow> out = new ArrayList<>();
        if (minecraft == null || minecraft.player == null) return out;
        Inventory inv = minecraft.player.getInventory();
        // Walks every container slot, so the slot number stored in a row is the same index the
        // repair action sends.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Repairs.of gives null for stacks that cannot be repaired, and those stacks get no
            // row.
            Repairs.Cost c = Repairs.of(s);
            if (c != null) out.add(new RepairRow(i, s.copy(), c));
        }
        return out;
    }

    private int total() {
        return PrintRecipes.ALL.size() + repairs.size();
    }

    /**
     * Maps a flat index to a repair row, or null for a blueprint row; with 5 blueprints, index 7
     * gives k = 2, the third repair.
     */
    private RepairRow repairAt(int i) {
        int k = i - PrintRecipes.ALL.size();
        return k >= 0 && k < repairs.size() ? repairs.get(k) : null;
    }

    @Override
    public void tick() {
        super.tick();
        MatterPrinterBlockEntity p = printer();
        // Closes the screen when the printer is gone or the player is more than 8 blocks from its
        // centre (squared distance above 64).
        if (p == null || minecraft.player == null
                || minecraft.player.distanceToSqr(pos.getCenter()) > 8 * 8) {
            onClose();
            return;
        }
        repairs = findRepairs();
        // The repair list can shrink between ticks, so the selection is pulled back inside it; for
        // example 9 rows dropping to 8 moves index 8 to 7.
        selected = Math.min(selected, total() - 1);
        scroll = Math.max(0, Math.min(scroll, total() - VISIBLE));
        long now = minecraft.level.getGameTime();
        boolean ready = p.ready(now);
        RepairRow r = repairAt(selected);
        // Label priority is collect, then repair for repair rows, then print.
        action.setMessage(Component.translatable(ready ? "printer.dratalio.collect"
                : r != null ? "printer.dratalio.repair_button" : "printer.dratalio.print"));
        // Repairs check one material against its count; blueprints need every listed cost covered.
        boolean affordable = r != null
                ? Repairs.count(minecraft.player.getInventory(), r.cost().material()) >= r.cost().count()
                : affordable(PrintRecipes.ALL.get(selected));
        // Collecting is always enabled; otherwise the printer must be idle and online, and the
        // player must either be in creative (instabuild) or be able to pay.
        action.active = ready || (!p.busy() && p.online()
                && (minecraft.player.getAbilities().instabuild || affordable));
        cancel.visible = p.busy() && !ready;
    }

    /** Row title: the result, or for recycle rows a label naming the input. */
    private static Component label(PrintRecipes.Blueprint bp) {
        // Recycle rows are titled after their input through the icon stack; all other rows use the
        // result's name.
        return bp.kind() == PrintRecipes.Kind.RECYCLE
                ? Component.translatable("printer.dratalio.recycle", bp.iconStack().getHoverName())
                : bp.resultStack().getHoverName();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        int max = Math.max(0, total() - VISIBLE);
        // Moves one row per wheel notch whatever the scroll magnitude, with wheel-up (positive)
        // moving toward the top, then clamps to the last full page.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
        return true;
    }

    private boolean affordable(PrintRecipes.Blueprint bp) {
        // Returns false at the first cost the inventory cannot cover; a blueprint with no costs
        // counts as affordable.
        for (PrintRecipes.Cost c : bp.costs()) {
            if (MatterPrinting.count(minecraft.player.getInventory(), c.asItem()) < c.count()) return false;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        MatterPrinterBlockEntity p = printer();
        // Rows can be picked only while the printer is idle, so the selection stays on the job
        // while it runs.
        if (p != null && !p.busy()) {
            // Uses the same row geometry as render (rows from top + 24, ROW pixels tall), so the
            // two loops must change together; with scroll 2, a click 27 pixels below the list top
            // selects index 3.
            for (int i = scroll; i < Math.min(total(), scroll + VISIBLE); i++) {
                int y = top + 24 + (i - scroll) * ROW;
                if (mx >= left + 6 && mx < left + LIST_W && my >= y && my < y + ROW) {
                    selected = i;
                    return true;
                }
            }
        }
        // Clicks outside the list fall through to the buttons.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        super.renderBackground(g, mx, my, partialTick);
        if (printer() == null || minecraft.level == null || minecraft.player == null) return;
        // Chooses between the decorated frame and the flat bordered panel; render makes the same
        // choice for its separators.
        if (Ui.detailed()) {
            Deco.panel(g, left, top, W, H);
        } else {
            Ui.panel(g, left, top, W, H, 4, C_BG, 0xFF48525F);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // super.render runs first, so the list, details and status drawn below appear on top of
        // it.
        super.render(g, mx, my, partialTick);
        MatterPrinterBlockEntity p = printer();
        if (p == null || minecraft.level == null || minecraft.player == null) return;
        boolean detailed = Ui.detailed();

        if (detailed) {
            Deco.header(g, font, left, top, W, Component.translatable("printer.dratalio.title").getString());
            Deco.well(g, left + 5, top + 23, left + LIST_W + 4, top + H - 49);
        } else {
            Ui.title(g, font, Component.translatable("printer.dratalio.title").getString(), left + 7, top + 6, C_ACCENT);
            g.fill(left + 6, top + 18, left + W - 6, top + 19, C_BORDER);
            g.fill(left + LIST_W + 4, top + 22, left + LIST_W + 5, top + H - 49, C_BORDER);
        }

        for (int i = scroll; i < Math.min(total(), scroll + VISIBLE); i++) {
            RepairRow rr = repairAt(i);
            int y = top + 24 + (i - scroll) * ROW;
            if (i == selected && detailed) {
                Deco.selection(g, left + 6, y, left + LIST_W, y + ROW - 2);
            } else if (i == selected) {
                g.fill(left + 6, y, left + LIST_W, y + ROW - 2, C_SEL);
            }
            // Repair rows show the copied inventory stack, with decorations such as a durability
            // bar; blueprint rows show the blueprint's icon.
            ItemStack icon = rr != null ? rr.item() : PrintRecipes.ALL.get(i).iconStack();
            g.renderItem(icon, left + 9, y + 2);
            if (rr != null) g.renderItemDecorations(font, icon, left + 9, y + 2);
            Component text = rr != null ? Component.translatable("printer.dratalio.repair", rr.item().getHoverName())
                    : label(PrintRecipes.ALL.get(i));
            // Names are cut to fit the column minus the icon space (86 pixels).
            String name = font.plainSubstrByWidth(text.getString(), LIST_W - 34);
            g.drawString(font, name, left + 29, y + 6,
                    i == selected ? 0xFFFFCB72 : C_TEXT, false);
        }
        // Scroll hint: a thin bar when the list is longer than the view.
        int total = total();
        if (total > VISIBLE) {
            // Track height; for example in detailed mode, h = 139 with 12 rows gives a bar of 139
            // * 6 / 12 = 69 pixels.
            int h = detailed ? H - 75 : H - 84;
            int bar = Math.max(10, h * VISIBLE / total);
            // Bar offset grows linearly with scroll: (139 - 69) * 6 / 6 = 70 puts the bar's bottom
            // at the track's end. The divisor is positive because total is greater than VISIBLE
            // here.
            int by = top + 24 + (h - bar) * scroll / (total - VISIBLE);
            g.fill(left + LIST_W + 1, top + 24, left + LIST_W + 3, top + 24 + h, C_BORDER);
            g.fill(left + LIST_W + 1, by, left + LIST_W + 3, by + bar,
                    detailed ? 0xFF48525F : C_BORDER);
        }

        // The right column follows the selected row's kind, independent of the running job.
        RepairRow chosen = repairAt(selected);
        if (chosen != null) {
            renderRepair(g, chosen);
        } else {
            renderBlueprint(g, PrintRecipes.ALL.get(selected));
        }
        renderStatus(g, p, partialTick);
    }

    /** The repair panel: target, description, material, cost, time. */
    private void renderRepair(GuiGraphics g, RepairRow r) {
        int x = left + LIST_W + 12;
        int y = top + 26;
        g.renderItem(r.item(), x, y);
        g.renderItemDecorations(font, r.item(), x, y);
        g.drawString(font, font.plainSubstrByWidth(
                Component.translatable("printer.dratalio.repair", r.item().getHoverName()).getString(),
                W - LIST_W - 40), x + 20, y + 4, 0xFFFFFFFF, false);
        y += 20;
        // The description wraps to the details column width (178 pixels) and keeps at most two
        // lines.
        var desc = font.split(Component.translatable("printer.dratalio.desc.repair"), W - LIST_W - 22);
        for (var line : desc.subList(0, Math.min(2, desc.size()))) {
            g.drawString(font, line, x, y, C_DIM, false);
            y += 10;
        }
        y += 4;
        g.drawString(font, Component.translatable("printer.dratalio.materials"), x, y, C_ACCENT, false);
        y += 11;
        boolean creative = minecraft.player.getAbilities().instabuild;
        int have = Repairs.count(minecraft.player.getInventory(), r.cost().material());
        g.renderItem(r.cost().shown(), x, y - 3);
        String name = font.plainSubstrByWidth(r.cost().shown().getHoverName().getString(), 120);
        g.drawString(font, name, x + 20, y + 1, C_TEXT, false);
        // Displayed stock is capped at 999; the count turns red only when the player is short and
        // not in creative.
        String n = Math.min(have, 999) + " / " + r.cost().count();
        g.drawString(font, n, left + W - 10 - font.width(n), y + 1,
                !creative && have < r.cost().count() ? C_BAD : C_OK, false);
        y += 17;
        // Ticks to whole seconds by integer division, so 50 ticks shows as 2.
        g.drawString(font, Component.translatable("printer.dratalio.time", r.cost().ticks() / 20),
                x, y + 1, C_DIM, false);
    }

    /** The blueprint side: title, description, line items, time (+yield for recycles). */
    private void renderBlueprint(GuiGraphics g, PrintRecipes.Blueprint bp) {
        ItemStack result = bp.resultStack();
        int x = left + LIST_W + 12;
        int y = top + 26;
        g.renderItem(bp.iconStack(), x, y);
        g.drawString(font, font.plainSubstrByWidth(label(bp).getString(), W - LIST_W - 40),
                x + 20, y + 4, 0xFFFFFFFF, false);
        y += 20;

        // The description key is built from the blueprint id, so every blueprint needs its own
        // translation entry.
        var desc = font.split(Component.translatable("printer.dratalio.desc." + bp.id()), W - LIST_W - 22);
        for (var line : desc.subList(0, Math.min(2, desc.size()))) {
            g.drawString(font, line, x, y, C_DIM, false);
            y += 10;
        }
        y += 4;
        g.drawString(font, Component.translatable("printer.dratalio.materials"), x, y, C_ACCENT, false);
        y += 11;
        boolean creative = minecraft.player.getAbilities().instabuild;
        // Each cost takes a 17-pixel line, and the time line follows the last one.
        for (PrintRecipes.Cost c : bp.costs()) {
            ItemStack stack = new ItemStack(c.asItem());
            int have = MatterPrinting.count(minecraft.player.getInventory(), c.asItem());
            g.renderItem(stack, x, y - 3);
            String name = font.plainSubstrByWidth(stack.getHoverName().getString(), 120);
            g.drawString(font, name, x + 20, y + 1, C_TEXT, false);
            String n = Math.min(have, 999) + " / " + c.count();
            g.drawString(font, n, left + W - 10 - font.width(n), y + 1,
                    !creative && have < c.count() ? C_BAD : C_OK, false);
            y += 17;
        }
        g.drawString(font, Component.translatable("printer.dratalio.time", bp.ticks() / 20),
                x, y + 1, C_DIM, false);
        // Recycle blueprints also show their yield, taken from the result stack's count and name.
        if (bp.kind() == PrintRecipes.Kind.RECYCLE) {
            g.drawString(font, Component.translatable("printer.dratalio.gives", result.getCount(), result.getHoverName()),
                    x, y + 13, C_ACCENT, false);
        }
    }

    private void renderStatus(GuiGraphics g, MatterPrinterBlockEntity p, float partialTick) {
        boolean detailed = Ui.detailed();
        long now = minecraft.level.getGameTime();
        // The status area starts 46 pixels above the panel bottom, below the list and details.
        int sy = top + H - 46;
        if (detailed) {
            Deco.rule(g, left + 6, left + W - 6, sy - 3);
        } else {
            g.fill(left + 6, sy - 3, left + W - 6, sy - 2, C_BORDER);
        }
        PrintRecipes.Blueprint job = p.blueprint();
        if (job != null) {
            // Adding partialTick interpolates progress between ticks so the bar moves smoothly.
            float k = p.progress(now + partialTick);
            // Repair jobs are named after the item being repaired, read from base(), not after the
            // blueprint's result.
            Component jobName = job.kind() == PrintRecipes.Kind.REPAIR
                    ? p.base().getHoverName() : job.resultStack().getHoverName();
            Component label = p.ready(now)
                    ? Component.translatable("printer.dratalio.done", jobName)
                    : Component.translatable("printer.dratalio.printing", jobName,
                            Math.round(k * 100), (p.remaining(now) + 19) / 20);
            statusLines(g, label.getString(), sy, p.ready(now) ? C_OK : C_ACCENT);
            int bx = left + 8, bw = 100, by = top + H - 22;
            if (detailed && p.ready(now)) {
                Deco.bar(g, bx, by, bw, 6, k, C_OK, 0xFFB8DCA8, 0xFF5E8A58);
            } else if (detailed) {
                Deco.bar(g, bx, by, bw, 6, k, C_ACCENT, 0xFFFFCB72, 0xFFC9751F);
            } else {
                g.fill(bx, by, bx + bw, by + 6, C_BORDER);
                // Fill width is the rounded fraction of 100 pixels, so k = 0.5 fills 50.
                g.fill(bx, by, bx + Math.round(bw * k), by + 6, p.ready(now) ? C_OK : C_ACCENT);
                g.renderOutline(bx - 1, by - 1, bw + 2, 8, C_BORDER);
            }
        } else if (p.online()) {
            g.drawString(font, Component.translatable("printer.dratalio.online"),
                    left + 8, sy, C_OK, false);
        } else {
            // The offline notice wraps to 180 pixels and keeps at most three lines.
            var off = font.split(Component.translatable("printer.dratalio.offline"), W - 140);
            int oy = sy;
            for (var line : off.subList(0, Math.min(3, off.size()))) {
                g.drawString(font, line, left + 8, oy, C_BAD, false);
                oy += 10;
            }
        }
    }

    /** The status line, wrapped onto up to two lines; the second one is kept short. */
    private void statusLines(GuiGraphics g, String text, int y, int color) {
        // Greedy word wrap: the first line takes as many words as fit in 304 pixels. A single word
        // wider than that is still taken, then clipped when drawn.
        int full = W - 16, beside = 108;
        String[] words = text.split(" ");
        StringBuilder first = new StringBuilder();
        int i = 0;
        for (; i < words.length; i++) {
            String next = first.isEmpty() ? words[i] : first + " " + words[i];
            if (font.width(next) > full && !first.isEmpty()) break;
            first = new StringBuilder(next);
        }
        g.drawString(font, font.plainSubstrByWidth(first.toString(), full), left + 8, y, color, false);
        if (i >= words.length) return;
        String rest = String.join(" ", Arrays.copyOfRange(words, i, words.length));
        // The leftover words go on a second line capped at 108 pixels, ellipsis included.
        if (font.width(rest) > beside) {
            rest = font.plainSubstrByWidth(rest, beside - font.width("...")) + "...";
        }
        g.drawString(font, rest, left + 8, y + 10, color, false);
    }

    /**
     * Keeps the game running in single-player while the terminal is open, so tick keeps refreshing
     * progress and readiness.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
