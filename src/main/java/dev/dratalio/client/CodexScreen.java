/*
 * Shows the in-game codex: a row of category tabs, a scrolling list of the current category's
 * entries and a scrolling page for the selected entry. init computes the layout and rebuild turns
 * the selected entry into a list of Block objects, each of which knows its own height. Every
 * frame, render draws the tabs, the list and the page and records clickable or hoverable
 * rectangles as Hit records; mouseClicked and the tooltip pass then act on those rectangles.
 * Navigation goes through select, which pushes the previous entry's id onto a history stack that
 * back pops. Static fields carry the last category and entry across openings of the screen, and
 * the facts set from CodexClient decides which entries are unlocked.
 */
package dev.dratalio.client;

import dev.dratalio.Config;
import dev.dratalio.client.ui.Deco;
import dev.dratalio.client.ui.Ui;
import dev.dratalio.codex.CodexEntries;
import dev.dratalio.gameplay.Hazard;
import dev.dratalio.print.PrintRecipes;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import org.lwjgl.glfw.GLFW;

/** Codex screen: category tabs, an entry list, a content panel and a history stack. */
public class CodexScreen extends Screen {
    /**
     * A null openTo reopens the entry remembered in lastEntry. An id that does not resolve falls
     * back to the welcome entry. If even that is missing, selected stays null and the tab falls
     * back to lastCategory.
     */
    public CodexScreen(String openTo) {
        super(Component.translatable("codex.dratalio.title"));
        CodexEntries.Entry target = CodexEntries.byId(openTo != null ? openTo : lastEntry);
        if (target == null) {
            target = CodexEntries.byId("guide.welcome");
        }
        selected = target;
        category = target != null ? target.category() : lastCategory;
    }

    /**
     * Height of one list row and of a Link block. It is also the list's scroll step for each wheel
     * notch.
     */
    private static final int ROW = 18;
    private static final int C_PANEL = 0xF0141820;
    private static final int C_BORDER = 0xFF48525F;
    private static final int C_SEPARATOR = 0xFF2C3440;
    private static final int C_TITLE = 0xFFF0A43A;
    private static final int C_TEXT = 0xFFE8E2D2;
    private static final int C_DIM = 0xFF8E95A1;
    private static final int C_HEAD = 0xFFE8E2D2;
    private static final int C_LINK = 0xFF86B6D8;
    private static final int C_LOCKED = 0xFF5C6370;

    /**
     * These are static, so they outlive a single screen instance and let the next codex opening
     * resume where the last one left off.
     */
    private static CodexEntries.Category lastCategory = CodexEntries.Category.GUIDE;
    private static String lastEntry = "guide.welcome";

    private CodexEntries.Category category;
    private CodexEntries.Entry selected;
    /**
     * Holds entry ids rather than entries, so back can skip ids that no longer resolve. select
     * pushes onto it only when asked to remember.
     */
    private final Deque<String> history = new ArrayDeque<>();
    /**
     * Kept so render can tell, by reference identity, when CodexClient has handed out a new fact
     * set that needs a rebuild.
     */
    private Set<String> facts;

    private int left, top, panelW, panelH;
    private int listX, listY, listW, listH;
    private int contentX, contentY, contentW, contentH;
    private double listScroll;
    private double contentScroll;
    private int contentTotal;
    /**
     * Built by buildContent for the selected entry. contentTotal is the sum of their heights.
     */
    private List<Block> blocks = List.of();
    /**
     * Refilled during every render and read by mouseClicked, so a click acts on the layout drawn
     * in the previous frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private ItemStack hoveredStack = ItemStack.EMPTY;
    private Component hoveredText;

    @Override
    protected void init() {
        // The panel is capped at 470 by 290 and otherwise leaves an 8 px margin on each side. For
        // example, a 400 px wide window gives panelW 384 and left 8.
        panelW = Math.min(width - 16, 470);
        panelH = Math.min(height - 16, 290);
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;
        // The list takes about a third of the panel, kept between 136 and 160 px. With panelW 470
        // that is 159; with 384 it would be 130, so it is raised to 136.
        listW = Mth.clamp(panelW * 34 / 100, 136, 160);
        listX = left + 6;
        listY = top + 34;
        // The list starts 34 px down, below the 22 px tab row at top+6 and the two rule lines at
        // top+30 and top+32. It leaves 18 px at the bottom for the status line.
        listH = panelH - 34 - 18;
        contentX = left + listW + 16;
        contentY = top + 8;
        // The 26 px covers the 6 px left margin, the 10 px gap holding the separator, and room for
        // the content scrollbar on the right.
        contentW = panelW - listW - 26;
        contentH = panelH - 8 - 18;
        // Text wrapping in the blocks depends on contentW, so the page has to be rebuilt whenever
        // the layout is recomputed (for example on a window resize).
        rebuild();
    }

    /**
     * Re-reads the fact set, regenerates the page blocks and then clamps both scroll offsets into
     * their new ranges. For example, if the page shrinks to 200 px inside a 264 px viewport, the
     * maximum is 0 and contentScroll snaps back to 0.
     */
    private void rebuild() {
        facts = CodexClient.facts();
        blocks = selected == null ? List.of() : buildContent(selected);
        contentTotal = 0;
        for (Block b : blocks) {
            contentTotal += b.height();
        }
        contentScroll = Mth.clamp(contentScroll, 0, Math.max(0, contentTotal - contentH));
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, rows().size() * ROW - listH));
    }

    /**
     * Re-selecting the current entry is a no-op, so clicking it again pushes no duplicate history.
     * When remember is false (back navigation), the current id is not pushed.
     */
    private void select(CodexEntries.Entry entry, boolean remember) {
        if (entry == null || entry == selected) {
            return;
        }
        if (remember && selected != null) {
            history.push(selected.id());
        }
        selected = entry;
        category = entry.category();
        lastEntry = entry.id();
        lastCategory = category;
        // The content scroll is reset before rebuild, so the new page opens at its top. The clamp
        // inside rebuild then has nothing to undo.
        contentScroll = 0;
        rebuild();
        // Scrolls the list just enough to show the selected row. For example, with row 20, ROW 18
        // and listH 238 at scroll 0, the row ends at 378 > 238, so listScroll becomes 140.
        int row = rows().indexOf(entry);
        if (row >= 0) {
            if (row * ROW < listScroll) {
                listScroll = row * ROW;
            } else if ((row + 1) * ROW > listScroll + listH) {
                listScroll = (row + 1) * ROW - listH;
            }
        }
    }

    /**
     * Used by links and item slots. Entries that are missing or still locked are ignored, and
     * successful jumps are recorded in history.
     */
    private void open(String id) {
        CodexEntries.Entry entry = CodexEntries.byId(id);
        if (entry != null && entry.unlocked(facts)) {
            select(entry, true);
        }
    }

    /**
     * Pops ids until one resolves and discards stale ones on the way. select is called with
     * remember false, so going back never pushes onto the stack it is consuming.
     */
    private void back() {
        while (!history.isEmpty()) {
            CodexEntries.Entry entry = CodexEntries.byId(history.pop());
            if (entry != null) {
                select(entry, false);
                return;
            }
        }
    }

    /**
     * The list order comes from CodexEntries. Row i of the list is index i of this list, which
     * select and mouseScrolled rely on.
     */
    private List<CodexEntries.Entry> rows() {
        return CodexEntries.inCategory(category);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // CodexClient can replace its fact set while the screen is open. The identity check
        // catches that and rebuilds so lock states and page text follow.
        if (facts != CodexClient.facts()) {
            rebuild();
        }
        // Hit rectangles and hover state are per frame. Everything below re-registers them in
        // drawing order: tabs first, then list rows, then page content.
        hits.clear();
        hoveredStack = ItemStack.EMPTY;
        hoveredText = null;

        if (Ui.detailed()) {
            Deco.panel(g, left, top, panelW, panelH);
            g.fill(listX, top + 30, listX + listW + 4, top + 31, 0xFFC9751F);
            g.fill(listX, top + 32, listX + listW + 4, top + 33, 0xFF4A2508);
            Deco.well(g, listX - 1, listY - 1, listX + listW + 5, listY + listH + 1);
        } else {
            Ui.panel(g, left, top, panelW, panelH, 4, C_PANEL, C_BORDER);
        }
        // A one-pixel vertical rule between the list column and the content column.
        g.fill(left + listW + 10, top + 6, left + listW + 11, top + panelH - 16, C_SEPARATOR);

        renderTabs(g, mouseX, mouseY);
        renderList(g, mouseX, mouseY);
        renderContent(g, mouseX, mouseY);

        // status line
        List<CodexEntries.Entry> all = rows();
        // Counts unlocked entries in the current tab only, not across the whole codex.
        long known = all.stream().filter(e -> e.unlocked(facts)).count();
        Component status = Component.translatable("codex.dratalio.progress", known, all.size());
        g.drawString(font, status, listX, top + panelH - 13, C_DIM, false);
        Component help = Component.translatable("codex.dratalio.help");
        // The help text is drawn only if it fits beside the status text with 24 px to spare, so on
        // narrow panels it is dropped instead of overlapping.
        if (font.width(status) + font.width(help) + 24 < panelW) {
            g.drawString(font, help, left + panelW - 6 - font.width(help), top + panelH - 13, C_DIM, false);
        }

        // When hits overlap, the last matching one wins for each kind. An item stack tooltip takes
        // priority over a text tooltip.
        for (Hit h : hits) {
            if (h.contains(mouseX, mouseY)) {
                if (!h.stack().isEmpty()) {
                    hoveredStack = h.stack();
                } else if (h.tooltip() != null) {
                    hoveredText = h.tooltip();
                }
            }
        }
        if (!hoveredStack.isEmpty()) {
            g.renderTooltip(font, hoveredStack, mouseX, mouseY);
        } else if (hoveredText != null) {
            g.renderTooltip(font, hoveredText, mouseX, mouseY);
        }
    }

    /**
     * The tab pitch is at most 24 px and otherwise shares listW+2 between the categories, with a 2
     * px gap between tabs. For example, with listW 136 and six categories the pitch is 138/6 = 23,
     * so each tab is 21 px wide.
     */
    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        CodexEntries.Category[] cats = CodexEntries.Category.values();
        int tab = Math.min(24, (listW + 2) / cats.length);
        int tabW = tab - 2;
        for (int i = 0; i < cats.length; i++) {
            CodexEntries.Category cat = cats[i];
            int x = listX + i * tab;
            int y = top + 6;
            boolean active = cat == category;
            if (active && Ui.detailed()) {
                Deco.selection(g, x, y, x + tabW, y + 22);
            } else {
                g.fill(x, y, x + tabW, y + 22, active ? 0xFF1B2029 : 0xFF141820);
                g.renderOutline(x, y, tabW, 22, active ? C_BORDER : C_SEPARATOR);
            }
            // Centres the 16 px item icon horizontally inside the tab.
            g.renderItem(CodexClient.icon(cat.icon), x + (tabW - 16) / 2, y + 3);
            // Each tab registers both a click action and its label as a hover tooltip.
            hits.add(new Hit(x, y, tabW, 22, () -> switchCategory(cat), ItemStack.EMPTY, cat.label()));
        }
    }

    /**
     * Switching tabs selects the first unlocked entry, or failing that the first entry, and
     * records the old page in history. On an empty tab nothing is selected and the previous page
     * stays shown.
     */
    private void switchCategory(CodexEntries.Category cat) {
        if (cat == category) {
            return;
        }
        category = cat;
        lastCategory = cat;
        listScroll = 0;
        List<CodexEntries.Entry> onTab = rows();
        onTab.stream().filter(e -> e.unlocked(facts)).findFirst()
                .or(() -> onTab.stream().findFirst()).ifPresent(e -> select(e, true));
    }

    /**
     * The list is drawn under a scissor. Rows wholly outside the viewport are skipped, while
     * partly visible rows are drawn and clipped.
     */
    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        List<CodexEntries.Entry> onTab = rows();
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        for (int i = 0; i < onTab.size(); i++) {
            int y = listY + i * ROW - (int) listScroll;
            if (y + ROW < listY || y > listY + listH) {
                continue;
            }
            CodexEntries.Entry entry = onTab.get(i);
            boolean unlocked = entry.unlocked(facts);
            // Planet rows are indented 8 px so they read as children of the system rows around
            // them.
            int indent = entry.kind() == CodexEntries.Kind.PLANET ? 8 : 0;
            // The row bounds are clamped to the viewport, so a half-hidden row only highlights
            // where it is actually visible.
            boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= Math.max(y, listY) && mouseY < Math.min(y + ROW, listY + listH);
            if (entry == selected && Ui.detailed()) {
                Deco.selection(g, listX, y, listX + listW, y + ROW);
            } else if (entry == selected) {
                g.fill(listX, y, listX + listW, y + ROW, 0xFF1B2029);
            } else if (hover) {
                g.fill(listX, y, listX + listW, y + ROW, 0x18E8E2D2);
            }
            int x = listX + 1 + indent;
            if (unlocked) {
                g.renderItem(CodexClient.icon(entry.icon()), x, y + 1);
            } else {
                g.fill(x, y + 1, x + 16, y + 17, 0xFF1B2029);
                g.drawCenteredString(font, "?", x + 8, y + 5, C_LOCKED);
            }
            Component label = unlocked ? CodexClient.title(entry) : lockedTitle(entry);
            // Labels are cut to the width left after the 16 px icon, a 3 px gap and the indent.
            String shown = font.plainSubstrByWidth(label.getString(), listW - 22 - indent);
            // Colour precedence: a selected unlocked entry is highlighted, a locked one is greyed,
            // system rows use the title colour, and the rest use the normal heading colour.
            int color = entry == selected && unlocked ? 0xFFFFCB72
                    : !unlocked ? C_LOCKED
                    : entry.kind() == CodexEntries.Kind.SYSTEM ? C_TITLE : C_HEAD;
            g.drawString(font, shown, x + 19, y + 5, color, false);
            // Only rows lying fully inside the viewport get a click rectangle, so a row peeking
            // past either edge cannot be clicked.
            if (y >= listY && y + ROW <= listY + listH) {
                hits.add(new Hit(listX, y, listW, ROW, () -> select(entry, true), ItemStack.EMPTY, null));
            }
        }
        g.disableScissor();
        // The scrollbar's total is the full list height, one ROW per entry.
        scrollbar(g, listX + listW + 2, listY, listH, listScroll, onTab.size() * ROW);
    }

    /**
     * Locked systems get their own placeholder title; every other locked kind shares the generic
     * one.
     */
    private Component lockedTitle(CodexEntries.Entry entry) {
        return entry.kind() == CodexEntries.Kind.SYSTEM
                ? Component.translatable("codex.dratalio.unknown_system")
                : Component.translatable("codex.dratalio.locked");
    }

    /**
     * Every block's height is added to y, even when the block is off-screen, so later blocks keep
     * their place. Blocks that are not rendered also register no hits.
     */
    private void renderContent(GuiGraphics g, int mouseX, int mouseY) {
        g.enableScissor(contentX, contentY, contentX + contentW, contentY + contentH);
        int y = contentY - (int) contentScroll;
        for (Block block : blocks) {
            int h = block.height();
            if (y + h >= contentY && y <= contentY + contentH) {
                block.render(g, contentX, y, mouseX, mouseY);
            }
            y += h;
        }
        g.disableScissor();
        scrollbar(g, contentX + contentW + 2, contentY, contentH, contentScroll, contentTotal);
    }

    /** Clipped to the content viewport, otherwise a child poking past an
     * edge would catch hover and clicks outside the viewport. */
    private void contentHit(int x, int y, int w, int h, Runnable action, ItemStack stack) {
        // Example: a block starting 6 px above contentY with height 18 gets a rectangle from
        // contentY with height 12. A block wholly outside the viewport adds nothing.
        int y0 = Math.max(y, contentY);
        int y1 = Math.min(y + h, contentY + contentH);
        if (y1 > y0) {
            hits.add(new Hit(x, y0, w, y1 - y0, action, stack, null));
        }
    }

    /**
     * Nothing is drawn when the content fits. The thumb length is proportional to the visible
     * share, with a minimum of 12 px.
     */
    private static void scrollbar(GuiGraphics g, int x, int y, int h, double scroll, int total) {
        if (total <= h) {
            return;
        }
        int thumb = Math.max(12, h * h / total);
        // Example: h 200 and total 400 give a 100 px thumb. At scroll 100 out of a maximum of 200,
        // the thumb sits 100*100/200 = 50 px down the track.
        int thumbY = y + (int) ((h - thumb) * scroll / (total - h));
        g.fill(x, y, x + 2, y + h, C_SEPARATOR);
        g.fill(x, thumbY, x + 2, thumbY + thumb, C_BORDER);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right-click (GLFW index 1) and GLFW index 3 both go back through the history. The event
        // is consumed even when history is empty.
        if (button == 1 || button == 3) {
            back();
            return true;
        }
        if (button == 0) {
            // Only hits carrying an action count, so hover-only item slots do not swallow clicks.
            // The first match in registration order runs, and a single click triggers at most one
            // action.
            for (Hit h : List.copyOf(hits)) {
                if (h.action() != null && h.contains(mouseX, mouseY)) {
                    h.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Anything left of the content column, with 4 px of slack, scrolls the list by one row per
        // notch. Everything else scrolls the page by 20 px per notch.
        if (mouseX < contentX - 4) {
            listScroll = Mth.clamp(listScroll - scrollY * ROW, 0, Math.max(0, rows().size() * ROW - listH));
        } else {
            contentScroll = Mth.clamp(contentScroll - scrollY * 20, 0, Math.max(0, contentTotal - contentH));
        }
        // Returns true even when nothing moved, so the wheel never reaches the default screen
        // handling.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Backspace is treated like the back mouse button.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            back();
            return true;
        }
        // Pressing the key that opens the codex also closes it.
        if (CodexClient.OPEN_KEY.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false tells Minecraft not to pause a single-player game while the codex is
        // open.
        return false;
    }

    // Content.

    private List<Block> buildContent(CodexEntries.Entry entry) {
        // Locked entries show only their placeholder title and the category's locked text, so none
        // of their details leak.
        List<Block> out = new ArrayList<>();
        if (!entry.unlocked(facts)) {
            out.add(new Header(ItemStack.EMPTY, lockedTitle(entry)));
            paragraphs(out, tr("codex.dratalio.locked." + entry.category().id), C_DIM);
            return out;
        }
        out.add(new Header(CodexClient.icon(entry.icon()), CodexClient.title(entry)));
        switch (entry.kind()) {
            // Planet and system entries carry the definition id in ref. If it does not resolve,
            // the page has only its header and closing gap.
            case PLANET -> Planets.byId(entry.ref()).ifPresent(p -> planet(out, p));
            case SYSTEM -> Planets.systemById(entry.ref()).ifPresent(s -> system(out, s));
            case HAZARD -> hazard(out, entry);
            case KEYS -> keys(out, entry);
            case RESOURCE -> {
                paragraphs(out, tr(entry.key() + ".text"), C_TEXT);
                recipes(out, entry);
                where(out, Planets.PLANETS.stream().filter(p -> p.resources().contains(entry.ref())).toList(), false);
            }
            default -> {
                paragraphs(out, tr(entry.key() + ".text"), C_TEXT);
                recipes(out, entry);
            }
        }
        // Bottom padding, so the last block does not touch the viewport edge at full scroll.
        out.add(new Gap(6));
        return out;
    }

    private void planet(List<Block> out, PlanetDef p) {
        StarSystemDef sys = Planets.SYSTEMS.get(p.system());
        // Planet type names may contain spaces, which become underscores to form translation keys.
        String type = p.type().replace(' ', '_');
        line(out, Component.translatable("codex.dratalio.stat.system", sys.displayName(), sys.starClass()), C_TEXT);
        line(out, Component.translatable("codex.dratalio.stat.type", translatedOr("codex.dratalio.type." + type, p.type())), C_TEXT);
        line(out, Component.translatable("codex.dratalio.stat.gravity", String.format("%.2f", p.gravity())), C_TEXT);

        // The order of checks matters: no atmosphere wins, then a toxic hazard, then an oxygen
        // hazard. Only an atmosphere with neither hazard counts as breathable.
        String atmo = !p.atmosphere() ? "none"
                : p.hazards().contains("toxic") ? "toxic"
                : p.hazards().contains("oxygen") ? "unbreathable" : "breathable";
        line(out, Component.translatable("codex.dratalio.stat.atmosphere", Component.translatable("codex.dratalio.atmo." + atmo)), C_TEXT);
        // Circumference times the surface scale, rounded to tens of blocks.
        long circumference = Math.round(2 * Math.PI * p.radius() * Config.SURFACE_SCALE.get() / 10) * 10;
        line(out, Component.translatable("codex.dratalio.stat.size", String.format("%,d", circumference)), C_TEXT);

        out.add(new Gap(4));
        // A planet's own flavour text, falling back to the generic line of its type.
        String own = "codex.dratalio.planet." + p.id() + ".text";
        // The own text is used when its key exists; otherwise the type's generic text is shown.
        paragraphs(out, I18n.exists(own) ? tr(own) : tr("codex.dratalio.type." + type + ".text"), C_TEXT);

        List<String> biomes = Planets.biomes(p.id());
        if (!biomes.isEmpty()) {
            heading(out, "codex.dratalio.heading.biomes");
            for (String id : biomes) {
                line(out, Component.literal("\u2022 ").append(Component.translatable("biome.dratalio." + id)), C_TEXT);
            }
        }

        List<String> fauna = Planets.fauna(p.id());
        // The fauna section also appears for a planet with no fauna listed when its threat level
        // is anything other than normal.
        if (!fauna.isEmpty() || !"normal".equals(Planets.threat(p.id()))) {
            heading(out, "codex.dratalio.heading.fauna");
            paragraphs(out, tr("codex.dratalio.threat." + Planets.threat(p.id())), C_TEXT);
            for (String id : fauna) {
                // Creatures without a codex entry are skipped. Known creatures link to their page,
                // and unknown ones show a placeholder with no target, so it is not clickable.
                CodexEntries.Entry creature = CodexEntries.byId("fauna." + id);
                if (creature == null) {
                    continue;
                }
                if (creature.unlocked(facts)) {
                    out.add(new Link(CodexClient.icon(creature.icon()), CodexClient.title(creature), creature.id()));
                } else {
                    out.add(new Link(ItemStack.EMPTY, Component.translatable("codex.dratalio.fauna_unknown"), null));
                }
            }
        }

        heading(out, "codex.dratalio.heading.hazards");
        // An empty hazard list still gets the heading plus a "no hazard" note, rather than
        // vanishing.
        if (p.hazards().isEmpty()) {
            paragraphs(out, tr("codex.dratalio.no_hazard"), C_DIM);
        }
        for (Hazard h : Hazard.fromIds(p.hazards())) {
            out.add(hazardLink(h));
        }

        heading(out, "codex.dratalio.heading.resources");
        if (p.resources().isEmpty()) {
            paragraphs(out, tr("codex.dratalio.no_resource"), C_DIM);
        }
        // Resource ids without a codex entry are left out silently.
        for (String res : p.resources()) {
            CodexEntries.Entry resource = CodexEntries.byId("resource." + res);
            if (resource != null) {
                out.add(new Link(CodexClient.icon(resource.icon()), CodexClient.title(resource), resource.id()));
            }
        }

        // Obelisk details appear only for planets that have one. Once its key is found, the line
        // links to the keys page.
        ObeliskDef ob = Planets.obelisk(p.id());
        if (ob != null) {
            heading(out, "codex.dratalio.heading.obelisk");
            String num = Obelisks.numeral(ob.index());
            if (Obelisks.found(facts, ob.index())) {
                out.add(new Link(new ItemStack(Obelisks.keyItem(ob.index())),
                        Component.translatable("codex.dratalio.obelisk.taken", num), "relics.keys"));
            } else {
                paragraphs(out, tr("codex.dratalio.obelisk.somewhere"), C_TEXT);
                // The "waiting" hint appears only after at least one key has been found anywhere.
                if (Obelisks.foundCount(facts) > 0) {
                    line(out, Component.translatable("codex.dratalio.obelisk.waiting", num), C_LINK);
                }
            }
            // The coordinates appear only once the fact for this planet's obelisk is known.
            if (facts.contains(Obelisks.obeliskFact(p.id()))) {
                line(out, Component.translatable("codex.dratalio.obelisk.position", ob.x(), ob.z()), C_DIM);
            }
        }
    }

    /**
     * Lists every obelisk in Planets.OBELISKS order with one of three states: found (key item
     * icon), known (ancient light icon) or unknown (placeholder, not clickable).
     */
    private void keys(List<Block> out, CodexEntries.Entry e) {
        paragraphs(out, tr(e.key() + ".text"), C_TEXT);
        heading(out, Component.translatable("codex.dratalio.heading.keys",
                Obelisks.foundCount(facts), Obelisks.KEY_COUNT));
        for (ObeliskDef o : Planets.OBELISKS) {
            String num = Obelisks.numeral(o.index());
            PlanetDef planet = Obelisks.planet(o);
            StarSystemDef system = Obelisks.system(o);
            CodexEntries.Entry planetEntry = CodexEntries.byId("planet." + planet.id());
            // A line links to the planet's page only when that page is unlocked; otherwise target
            // is null and the line is drawn inert.
            String target = planetEntry != null && planetEntry.unlocked(facts) ? planetEntry.id() : null;
            if (Obelisks.found(facts, o.index())) {
                out.add(new Link(new ItemStack(Obelisks.keyItem(o.index())),
                        Component.translatable("codex.dratalio.key.found", num, planet.displayName(), system.displayName()), target));
            } else if (Obelisks.known(facts, o)) {
                out.add(new Link(CodexClient.icon("dratalio:ancient_light"),
                        Component.translatable("codex.dratalio.key.known", num, planet.displayName(), system.displayName()), target));
            } else {
                out.add(new Link(ItemStack.EMPTY, Component.translatable("codex.dratalio.key.unknown", num), null));
            }
        }
        // The carried-key and quantum-key lines need a player and are skipped when none is
        // present.
        if (minecraft != null && minecraft.player != null) {
            out.add(new Gap(4));
            line(out, Component.translatable("codex.dratalio.key.carried",
                    Obelisks.carriedCount(minecraft.player), Obelisks.KEY_COUNT), C_TEXT);
            if (Obelisks.hasQuantumKey(minecraft.player)) {
                line(out, Component.translatable("codex.dratalio.key.quantum"), C_TITLE);
            }
        }
    }

    private Link hazardLink(Hazard h) {
        CodexEntries.Entry entry = CodexEntries.byId("hazard." + h.id);
        // A hazard with no module is covered by the suit itself; otherwise the module's item name
        // is shown.
        Component protection = h.module == null
                ? Component.translatable("codex.dratalio.protection.suit")
                : Component.translatable("item.dratalio.module_" + h.module);
        Component label = h.label().copy()
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                .append(protection.copy().withStyle(ChatFormatting.GRAY));
        return new Link(CodexClient.icon(entry.icon()), label, entry.id());
    }

    /**
     * The star line falls back to an empty description when no translation exists for the star
     * class.
     */
    private void system(List<Block> out, StarSystemDef s) {
        line(out, Component.translatable("codex.dratalio.stat.star", s.starClass(),
                translatedOr("codex.dratalio.star." + s.starClass(), "")), C_TEXT);
        StarSystemDef here = currentSystem();
        // Compares by identity with the system containing the player's current dimension;
        // otherwise the distance in galaxy coordinates to it is shown, to one decimal.
        if (here == s) {
            line(out, Component.translatable("codex.dratalio.stat.here"), C_LINK);
        } else if (here != null) {
            line(out, Component.translatable("codex.dratalio.stat.distance",
                    String.format("%.1f", s.galaxyPos().distanceTo(here.galaxyPos())), here.displayName()), C_TEXT);
        }
        if (s.procedural()) {
            line(out, Component.translatable("codex.dratalio.stat.procedural"), C_DIM);
        }
        out.add(new Gap(4));
        String own = "codex.dratalio.system." + s.id() + ".text";
        paragraphs(out, tr(I18n.exists(own) ? own : "codex.dratalio.system.generic.text"), C_TEXT);

        List<PlanetDef> planets = Planets.inSystem(s.index());
        // The heading counts planets whose fact is in the set, out of all planets in the system.
        long known = planets.stream().filter(p -> facts.contains(CodexEntries.planet(p.id()))).count();
        heading(out, Component.translatable("codex.dratalio.heading.planets", known, planets.size()));
        for (PlanetDef p : planets) {
            CodexEntries.Entry entry = CodexEntries.byId("planet." + p.id());
            // Locked or entry-less planets still get a placeholder line, so the number of lines
            // matches the heading total.
            if (entry == null || !entry.unlocked(facts)) {
                out.add(new Link(ItemStack.EMPTY, Component.translatable("codex.dratalio.locked"), null));
                continue;
            }
            Component label = Component.literal(p.displayName())
                    .append(Component.literal(" - " + translatedOr(
                            "codex.dratalio.type." + p.type().replace(' ', '_'), p.type()).getString())
                            .withStyle(ChatFormatting.GRAY));
            out.add(new Link(CodexClient.icon(entry.icon()), label, entry.id()));
        }
    }

    /**
     * The entry's text is always shown. The protection and location sections need ref to resolve
     * to a Hazard.
     */
    private void hazard(List<Block> out, CodexEntries.Entry entry) {
        Hazard h = Hazard.byId(entry.ref());
        paragraphs(out, tr(entry.key() + ".text"), C_TEXT);
        if (h == null) {
            return;
        }
        heading(out, "codex.dratalio.heading.protection");
        CodexEntries.Entry protection = CodexEntries.byId(
                h.module == null ? "equipment.space_suit" : "equipment.module_" + h.module);
        if (protection != null) {
            out.add(new Link(CodexClient.icon(protection.icon()), CodexClient.title(protection), protection.id()));
        }
        // For oxygen the "where" heading is written here, ahead of the note about space, and where
        // is told not to add a second one.
        if (h == Hazard.OXYGEN) {
            heading(out, "codex.dratalio.heading.where");
            paragraphs(out, tr("codex.dratalio.space_everywhere"), C_TEXT);
            where(out, Planets.PLANETS.stream().filter(p -> p.hazards().contains(h.id)).toList(), true);
        } else {
            where(out, Planets.PLANETS.stream().filter(p -> p.hazards().contains(h.id)).toList(), false);
        }
    }

    /**
     * An empty list produces nothing at all, not even the heading.
     */
    private void where(List<Block> out, List<PlanetDef> planets, boolean alreadyHeaded) {
        if (planets.isEmpty()) {
            return;
        }
        if (!alreadyHeaded) {
            heading(out, "codex.dratalio.heading.where");
        }
        // Locked planets are not named. They are only counted, and the count is shown in a single
        // dim line at the end.
        int unknown = 0;
        for (PlanetDef p : planets) {
            CodexEntries.Entry entry = CodexEntries.byId("planet." + p.id());
            if (entry == null || !entry.unlocked(facts)) {
                unknown++;
                continue;
            }
            Component label = Component.literal(p.displayName())
                    .append(Component.literal(" (" + Planets.SYSTEMS.get(p.system()).displayName() + ")")
                            .withStyle(ChatFormatting.GRAY));
            out.add(new Link(CodexClient.icon(entry.icon()), label, entry.id()));
        }
        if (unknown > 0) {
            line(out, Component.translatable("codex.dratalio.more_unknown", unknown), C_DIM);
        }
    }

    /**
     * Needs a loaded level because vanilla recipes come from its recipe manager and RecipeBlock
     * reads registry access from it.
     */
    private void recipes(List<Block> out, CodexEntries.Entry entry) {
        if (entry.recipes().isEmpty() || minecraft == null || minecraft.level == null) {
            return;
        }
        RecipeManager manager = minecraft.level.getRecipeManager();
        boolean headed = false;
        for (String path : entry.recipes()) {
            // Ids with the "print:" prefix name printer blueprints. Everything else is parsed as a
            // vanilla recipe id, and ids that fail to parse or resolve are skipped.
            if (path.startsWith("print:")) {
                PrintRecipes.Blueprint blueprint = PrintRecipes.byId(path.substring("print:".length()));
                if (blueprint == null) {
                    continue;
                }
                // The heading is added once, before the first recipe that resolves. If none
                // resolve, no heading appears.
                if (!headed) {
                    heading(out, "codex.dratalio.heading.recipes");
                }
                headed = true;
                out.add(new PrintBlock(blueprint));
                continue;
            }
            ResourceLocation id = ResourceLocation.tryParse(path);
            RecipeHolder<?> holder = id == null ? null : manager.byKey(id).orElse(null);
            if (holder == null) {
                continue;
            }
            if (!headed) {
                heading(out, "codex.dratalio.heading.recipes");
            }
            headed = true;
            out.add(new RecipeBlock(holder.value()));
        }
    }

    private StarSystemDef currentSystem() {
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        ResourceKey<Level> dim = minecraft.level.dimension();
        // A system's space dimension is checked first, then a planet's dimension, which maps to
        // that planet's system. Any other dimension gives null.
        StarSystemDef space = Planets.systemBySpace(dim);
        if (space != null) {
            return space;
        }
        return Planets.byDimension(dim).map(p -> Planets.SYSTEMS.get(p.system())).orElse(null);
    }

    /** Resolves a translation key to plain text. */
    private static String tr(String key) {
        // Returns the resolved text as a plain string, so styling is lost. paragraphs later splits
        // it on newlines.
        return Component.translatable(key).getString();
    }

    /**
     * Unlike tr, a missing key gives the given fallback text instead of the raw key.
     */
    private static Component translatedOr(String key, String fallback) {
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(fallback);
    }

    // Blocks: each one renders a slice of the page and knows its height.

    private interface Block {
        /**
         * The reported height must match what render draws: renderContent advances by it and
         * rebuild sums it for the scroll range.
         */
        int height();

        void render(GuiGraphics g, int x, int y, int mouseX, int mouseY);
    }

    /**
     * Blank vertical space; it draws nothing.
     */
    private record Gap(int height) implements Block {
        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        }
    }

    /**
     * One already-wrapped line of text, 10 px tall.
     */
    private final class TextLine implements Block {
        private final FormattedCharSequence text;
        private final int color;

        TextLine(FormattedCharSequence text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int height() {
            return 10;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
            g.drawString(font, text, x, y, color, false);
        }
    }

    /**
     * A heading takes 17 px: a 5 px gap, a bold 10 px line and a 2 px gap.
     */
    private void heading(List<Block> out, String key) {
        heading(out, Component.translatable(key));
    }

    private void heading(List<Block> out, Component text) {
        out.add(new Gap(5));
        out.add(new TextLine(text.copy().withStyle(ChatFormatting.BOLD).getVisualOrderText(), C_HEAD));
        out.add(new Gap(2));
    }

    private void line(List<Block> out, Component text, int color) {
        // Wraps to the content width known at build time, which is why init rebuilds after a
        // layout change.
        for (FormattedCharSequence line : font.split(text, contentW - 4)) {
            out.add(new TextLine(line, color));
        }
    }

    private void paragraphs(List<Block> out, String text, int color) {
        // A blank line in the source text becomes a 5 px gap instead of an empty text line.
        for (String paragraph : text.split("\n")) {
            if (paragraph.isBlank()) {
                out.add(new Gap(5));
            } else {
                line(out, Component.literal(paragraph), color);
            }
        }
    }

    /**
     * Bold page title beside an optional icon, with a rule underneath.
     */
    private final class Header implements Block {
        private final ItemStack icon;
        private final List<FormattedCharSequence> lines;

        Header(ItemStack icon, Component title) {
            this.icon = icon;
            // The 24 px reserve leaves room for the 16 px icon and its 4 px gap.
            this.lines = font.split(title.copy().withStyle(ChatFormatting.BOLD), contentW - 24);
        }

        @Override
        public int height() {
            // At least 22 px, so a one-line title still clears the icon. A three-line title gives
            // 3*10+8 = 38.
            return Math.max(22, lines.size() * 10 + 8);
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
            if (!icon.isEmpty()) {
                g.renderItem(icon, x, y);
            }
            // A single line is shifted down 4 px to sit centred against the 16 px icon.
            int textY = y + (lines.size() == 1 ? 4 : 0);
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, x + (icon.isEmpty() ? 0 : 20), textY, C_TITLE, false);
                textY += 10;
            }
            if (Ui.detailed()) {
                Deco.rule(g, x, x + contentW - 4, y + height() - 3);
            } else {
                g.fill(x, y + height() - 3, x + contentW - 4, y + height() - 2, C_SEPARATOR);
            }
        }
    }

    /**
     * One ROW-high line with an icon and label. A non-null target makes it clickable; null draws
     * it as locked.
     */
    private final class Link implements Block {
        private final ItemStack icon;
        private final Component label;
        private final String target;

        Link(ItemStack icon, Component label, String target) {
            this.icon = icon;
            this.label = label;
            this.target = target;
        }

        @Override
        public int height() {
            return ROW;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
            // Hover is tested against the unclipped row. Clicks go through contentHit, which clips
            // to the viewport.
            boolean hover = target != null && mouseX >= x && mouseX < x + contentW - 4 && mouseY >= y && mouseY < y + ROW;
            if (hover) {
                g.fill(x, y, x + contentW - 4, y + ROW, 0x18E8E2D2);
            }
            if (icon.isEmpty()) {
                g.fill(x + 4, y + 1, x + 20, y + 17, 0xFF1B2029);
                g.drawCenteredString(font, "?", x + 12, y + 5, C_LOCKED);
            } else {
                g.renderItem(icon, x + 4, y + 1);
            }
            // The label is cut to leave room for the icon column. If nothing was cut, the original
            // component is drawn with its styling; otherwise the shortened plain text is.
            String label = font.plainSubstrByWidth(this.label.getString(), contentW - 30);
            if (target == null) {
                g.drawString(font, label, x + 24, y + 5, C_LOCKED, false);
            } else {
                g.drawString(font, this.label.getString().equals(label) ? this.label : Component.literal(label),
                        x + 24, y + 5, hover ? C_HEAD : C_LINK, false);
            }
            if (target != null) {
                contentHit(x, y, contentW - 4, ROW, () -> open(target), ItemStack.EMPTY);
            }
        }
    }

    /**
     * Shows a blueprint's costs, an arrow, the result and the print time.
     */
    private final class PrintBlock implements Block {
        private final PrintRecipes.Blueprint bp;

        PrintBlock(PrintRecipes.Blueprint bp) {
            this.bp = bp;
        }

        @Override
        public int height() {
            return 36;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
            int cx = x + 4;
            for (PrintRecipes.Cost c : bp.costs()) {
                slot(g, cx, y + 2, new ItemStack(c.asItem(), c.count()), mouseX, mouseY);
                cx += 18;
            }
            g.drawString(font, "->", cx + 4, y + 7, C_DIM, false);
            slot(g, cx + 20, y + 2, bp.resultStack(), mouseX, mouseY);
            // Ticks are divided by 20 (Minecraft's tick rate), truncating, so 100 ticks reads 5
            // and 30 ticks reads 1.
            g.drawString(font, Component.translatable("codex.dratalio.printing", bp.ticks() / 20),
                    x + 4, y + 24, C_DIM, false);
        }

        /**
         * Every non-empty slot registers a hit for its item tooltip. The click action is set only
         * when the item has a codex entry other than the current page.
         */
        private void slot(GuiGraphics g, int slotX, int slotY, ItemStack stack, int mouseX, int mouseY) {
            g.fill(slotX, slotY, slotX + 18, slotY + 18, 0xFF1B2029);
            g.renderOutline(slotX, slotY, 18, 18, Ui.detailed() ? 0xFF8A4A14 : C_BORDER);
            if (stack.isEmpty()) {
                return;
            }
            g.renderItem(stack, slotX + 1, slotY + 1);
            g.renderItemDecorations(font, stack, slotX + 1, slotY + 1);
            CodexEntries.Entry entry = CodexEntries.forItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            Runnable action = entry == null || entry == selected ? null : () -> open(entry.id());
            contentHit(slotX, slotY, 18, 18, action, stack);
        }
    }

    private final class RecipeBlock implements Block {
        /**
         * A 3x3 grid of ingredients; cells left null draw as empty slots.
         */
        private final Ingredient[] grid = new Ingredient[9];
        private final ItemStack result;
        private final AbstractCookingRecipe cooking;

        RecipeBlock(Recipe<?> recipe) {
            NonNullList<Ingredient> ingredients = recipe.getIngredients();
            // Cooking recipes use a shorter single-input layout instead of the grid.
            this.cooking = recipe instanceof AbstractCookingRecipe c ? c : null;
            if (recipe instanceof ShapedRecipe shaped) {
                // Shaped ingredients are listed row by row at the recipe's width, so they are
                // remapped into the 3-wide grid. For example, with width 2, i=3 goes to row 1,
                // column 1, cell 4. The minimum of 1 keeps the division defined.
                int width = Math.max(1, shaped.getWidth());
                for (int i = 0; i < ingredients.size() && i < 9; i++) {
                    grid[(i / width) * 3 + (i % width)] = ingredients.get(i);
                }
            } else {
                // Other recipes fill the grid in order. In either branch, any ingredients past
                // nine are dropped.
                for (int i = 0; i < ingredients.size() && i < 9; i++) {
                    grid[i] = ingredients.get(i);
                }
            }
            // Relies on minecraft.level being set, which recipes() checks before creating these
            // blocks.
            this.result = recipe.getResultItem(minecraft.level.registryAccess());
        }

        @Override
        public int height() {
            // 24 px fits one slot row; 60 px fits three 18 px rows plus margins.
            return cooking != null ? 24 : 60;
        }

        @Override
        public void render(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
            if (cooking != null) {
                slot(g, x + 4, y + 2, pick(grid[0]), mouseX, mouseY);
                // Any cooking type other than blasting is drawn with the furnace icon and the
                // smelting text.
                boolean blast = cooking.getType() == RecipeType.BLASTING;
                g.renderItem(new ItemStack(blast ? Items.BLAST_FURNACE : Items.FURNACE), x + 28, y + 3);
                g.drawString(font, "->", x + 48, y + 7, C_DIM, false);
                slot(g, x + 64, y + 2, result, mouseX, mouseY);
                Component info = Component.translatable(blast
                                ? "codex.dratalio.cooking.blasting" : "codex.dratalio.cooking.smelting",
                        cooking.getCookingTime() / 20);
                g.drawString(font, info, x + 88, y + 7, C_DIM, false);
                return;
            }
            for (int i = 0; i < 9; i++) {
                slot(g, x + 4 + (i % 3) * 18, y + 2 + (i / 3) * 18, pick(grid[i]), mouseX, mouseY);
            }
            g.drawString(font, "->", x + 64, y + 22, C_DIM, false);
            slot(g, x + 80, y + 20, result, mouseX, mouseY);
        }

        // Ingredients with several choices cycle through them once a second.
        private ItemStack pick(Ingredient ingredient) {
            if (ingredient == null || ingredient.isEmpty()) {
                return ItemStack.EMPTY;
            }
            ItemStack[] choices = ingredient.getItems();
            if (choices.length == 0) {
                return ItemStack.EMPTY;
            }
            // The choice is picked from whole seconds modulo the number of choices; with 3 choices
            // at 7 s that is index 1.
            return choices[(int) (Util.getMillis() / 1000 % choices.length)];
        }

        /**
         * Same hit logic as PrintBlock's slot, but drawn with fixed plain colours.
         */
        private void slot(GuiGraphics g, int slotX, int slotY, ItemStack stack, int mouseX, int mouseY) {
            g.fill(slotX, slotY, slotX + 18, slotY + 18, 0xFF141820);
            g.renderOutline(slotX, slotY, 18, 18, C_SEPARATOR);
            if (stack.isEmpty()) {
                return;
            }
            g.renderItem(stack, slotX + 1, slotY + 1);
            g.renderItemDecorations(font, stack, slotX + 1, slotY + 1);
            CodexEntries.Entry entry = CodexEntries.forItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            Runnable action = entry == null || entry == selected ? null : () -> open(entry.id());
            contentHit(slotX, slotY, 18, 18, action, stack);
        }
    }

    /**
     * A half-open screen rectangle. A null action means hover only, and stack or tooltip supply
     * what is shown on hover.
     */
    private record Hit(int x, int y, int w, int h, Runnable action, ItemStack stack, Component tooltip) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }
}
