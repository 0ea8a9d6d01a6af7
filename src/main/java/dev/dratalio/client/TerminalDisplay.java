package dev.dratalio.client;

import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.flight.Cruise;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.quantum.Quantum;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The contents of a navigation terminal's screen, computed from the block entity, the player,
 * the system graph and (in a cruise lane) the client flight pose.
 */
public final class TerminalDisplay {

    // Palette.
    public static final int C_TITLE = 0xFFF0A43A;
    public static final int C_TEXT = 0xFFE8E2D2;
    public static final int C_DIM = 0xFF8E95A1;
    public static final int C_WARN = 0xFFE5604A;
    public static final int C_GOLD = 0xFFFFCB72;
    public static final int C_OK = 0xFF8CC084;

    /** One readout row: a dim label, a value, and the value's colour. */
    public record Line(String label, String value, int color) {}

    /** A star or planet on the scan, in coordinates normalised to [-1, 1]. */
    public record Dot(float x, float y, String glyph, int color) {}

    /** A titled block of readout rows. */
    public record Panel(String title, List<Line> lines) {}

    /** Red, for the screen of an erroring quantum drive. */
    public static final int C_ALARM = 0xFFFF4A4A;
    public static final int C_ALARM_DIM = 0xFFB02828;
    public static final int C_ALARM_TEXT = 0xFFFFD0D0;

    /** Everything the screen draws, ready to lay out. */
    public record Display(Panel nav, Panel flight, Panel drive, Panel scan,
                   List<Dot> map, String scanNote, int scanColor, boolean alarm,
                   boolean shuttle) {
        /** The display's lead colour: red when it is sounding the alarm. */
        public int accent() {
            // The alarm colour wins over the shuttle accent, so an erroring shuttle still shows
            // red.
            return alarm ? C_ALARM : shuttle ? SHUTTLE_ACCENT : C_TITLE;
        }
    }

    private TerminalDisplay() {}

    /** Shorthand for a {@code terminal.dratalio.*} string on the active language. */
    private static String tr(String key, Object... args) {
        return Component.translatable("terminal.dratalio." + key, args).getString();
    }

    /** The system a dimension belongs to. */
    public static StarSystemDef system(Level level) {
        return Obelisks.systemOf(level.dimension());
    }

    /** What a jump to {@code target} would show the player — hidden systems stay dark. */
    public static String targetName(StarSystemDef target) {
        return target.hidden() ? tr("nav.dark") : target.displayName();
    }

    /**
     * The screen shown while the quantum drive is erroring: every readout replaced by static,
     * re-rolled every few ticks.
     */
    private static Display alarm(Level level) {
        // Seeding from game time over 3 makes the noise identical for every frame and every
        // terminal within the same three ticks, e.g. ticks 300 to 302 share seed 100.
        long t = level.getGameTime();
        // Re-roll the static every 3 ticks.
        Random r = new Random(t / 3);
        String error = tr("quantum.error");
        List<Line> a = new ArrayList<>();
        List<Line> b = new ArrayList<>();
        List<Line> c = new ArrayList<>();
        a.add(new Line(error, "", C_ALARM));
        a.add(new Line(tr("nav.target"), glitch(r, 8), C_ALARM_TEXT));
        a.add(new Line(tr("nav.distance"), glitch(r, 6), C_ALARM_TEXT));
        a.add(new Line(tr("quantum.coords"), glitch(r, 9), C_ALARM));
        for (int i = 0; i < 4; i++) {
            // A fake four-digit hex address such as 0x3FA2, alternating colour row by row.
            b.add(new Line(String.format("0x%04X", r.nextInt(0x10000)), glitch(r, 7),
                    (i % 2 == 0) ? C_ALARM : C_ALARM_TEXT));
        }
        c.add(new Line(tr("drive.mode"), error, C_ALARM));
        c.add(new Line(tr("drive.heat"), glitch(r, 10), C_ALARM_TEXT));
        c.add(new Line(tr("quantum.key"), tr("quantum.fused"), C_ALARM));
        c.add(new Line(glitch(r, 4), glitch(r, 8), C_ALARM_DIM));

        // Six random signals on the scan, the first drawn as a star.
        List<Dot> map = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Both coordinates fall in [-1, 1), matching the scan's normalised range.
            map.add(new Dot(r.nextFloat() * 2 - 1, r.nextFloat() * 2 - 1,
                    (i == 0) ? "✹" : "?", (i == 0) ? C_ALARM : C_ALARM_DIM));
        }
        return new Display(new Panel(tr("panel.nav"), a),
                new Panel(tr("panel.error"), b),
                new Panel(tr("panel.drive"), c),
                new Panel(tr("panel.scan"), List.of()),
                map, error, C_ALARM, true, false);
    }

    private static String glitch(Random r, int n) {
        String chars = "#%&@?!/\\|<>=+*0123456789ABCDEF▓▒░";
        StringBuilder sb = new StringBuilder();
        // The set has 34 characters, so each position draws uniformly from those.
        for (int i = 0; i < n; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    /** Builds the display for {@code terminal} as seen by {@code player}. */
    public static Display build(JumpTerminalBlockEntity terminal, Player player, Level level) {
        // An erroring drive replaces the whole screen, so nothing below runs in that case.
        if (Quantum.erroring(level, terminal)) {
            return alarm(level);
        }
        boolean shuttle = Shuttle.is(terminal);
        StarSystemDef here = system(level);
        PlanetDef body = Planets.byDimension(level.dimension()).orElse(null);
        StarSystemDef target = Planets.systemById(terminal.target()).orElse(null);
        // In a cruise lane the client flight pose supplies position and speed.
        FlightClient.Pose pose = Cruise.inLane(level.dimension(), terminal.getBlockPos().getX())
                ? FlightClient.pose() : null;
        // A dimension counts as space if it is a system's space dimension or a cruise lane
        // carrying a flight pose.
        boolean inSpace = Planets.systemBySpace(level.dimension()) != null || pose != null;
        Vec3 where = pose != null ? pose.eye(player.position()) : player.position();

        // --- Navigation -----------------------------------------------------------------
        double ly = here != null && target != null
                ? here.galaxyPos().distanceTo(target.galaxyPos()) : 0;
        // A quantum jump hides the distance as "???" and shows the target in red.
        boolean quantum = JumpDrive.quantumJump(here, target);
        List<Line> nav = new ArrayList<>();
        nav.add(new Line(tr("nav.system"), here != null ? here.displayName() : "-", C_TEXT));
        nav.add(new Line(tr("nav.body"), body != null
                ? body.displayName() : pose != null ? tr("nav.cruise") : inSpace ? tr("nav.space") : "-", C_TEXT));
        // A shuttle's range is its own system; a jump drive shows its target and distance.
        if (shuttle) {
            nav.add(new Line(tr("nav.range"), tr("nav.range_system"), C_TEXT));
        } else {
            // A target equal to the current system is treated as no target.
            nav.add(new Line(tr("nav.target"), target != null && target != here
                    ? targetName(target) : tr("nav.none"),
                    target != null && target != here ? (quantum ? C_ALARM : C_GOLD) : C_DIM));
            nav.add(new Line(tr("nav.distance"), target != null && target != here
                    ? (quantum ? "???" : tr("ly", String.format("%.1f", ly))) : "-", C_TEXT));
        }

        // --- Flight ---------------------------------------------------------------------
        List<Line> flight = new ArrayList<>();
        Vec3 v = player.getDeltaMovement();
        // Delta movement is blocks per tick; 20 ticks per second turns 0.5 into 10 blocks/s.
        double speed = pose != null ? pose.speed() : v.length() * 20; // blocks/s both ways
        // Values of 100 and above drop decimals and gain grouping, e.g. 1234.5 shows as 1,235.
        flight.add(new Line(tr("flight.speed"), tr("bps", String.format(speed >= 100 ? "%,.0f" : "%.1f", speed)), C_TEXT));
        if (inSpace && here != null) {
            Vec3 pos = where;
            flight.add(new Line(here.blackHole() ? "???" : tr("flight.star"),
                    tr("blocks", String.format("%,.0f", pos.distanceTo(here.starPos()))), C_TEXT));
            PlanetDef nearest = null;
            double best = Double.MAX_VALUE;
            for (PlanetDef p : Planets.inSystem(here.index())) {
                // Distance is measured to the edge of the entry sphere, so it is negative inside
                // it; the readout clamps that to 0.
                double d = pos.distanceTo(p.spacePos()) - p.entryRadius();
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) {
                flight.add(new Line(nearest.displayName(),
                        tr("blocks", String.format("%,.0f", Math.max(0, best))), C_TEXT));
            }
        } else {
            flight.add(new Line(tr("flight.altitude"), String.format("Y %d", player.getBlockY()), C_TEXT));
            flight.add(new Line(tr("flight.gravity"),
                    body != null ? String.format("%.2f g", body.gravity()) : "1.00 g", C_TEXT));
        }
        // The hull readout, for a terminal that belongs to a multi-block ship.
        if (terminal.shipBlocks() > 1) {
            int hull = terminal.hullVolume();
            flight.add(new Line(tr("flight.hull"),
                    hull > 0 ? tr("flight.hull_sealed", hull) : tr("flight.hull_open"),
                    hull > 0 ? C_OK : C_WARN));
        }

        // --- Drive ----------------------------------------------------------------------
        // A shuttle shows its readiness and size limits instead of heat and cells.
        List<Line> drive = new ArrayList<>();
        double heat = terminal.heat();
        // At least 1, so a lone terminal still prices a jump as a one-block ship.
        int ship = Math.max(1, terminal.shipBlocks());
        // No heat cost without a distinct target or on a shuttle; the cost line further down shows
        // only when this is positive.
        double heatCost = shuttle || here == null || target == null || target == here ? 0
                : JumpDrive.heatCost(here, target, ship);
        boolean shipOk = terminal.shipState() != JumpTerminalBlockEntity.ShipState.TOO_MANY
                && terminal.shipState() != JumpTerminalBlockEntity.ShipState.TOO_LARGE;
        String mode;
        int modeColor;
        switch (terminal.phase()) {
            case CHARGING -> { mode = tr("drive.charging"); modeColor = C_GOLD; }
            case TRANSLIGHT -> { mode = tr("drive.translight"); modeColor = C_GOLD; }
            default -> {
                // A pose in any mode other than 0 locks the drive, as do open space and an
                // oversized ship.
                boolean steady = pose == null || pose.state().mode() == 0;
                if (!inSpace || !shipOk || !steady) { mode = tr("drive.locked"); modeColor = C_WARN; }
                else if (heat + heatCost > 100) { mode = tr("drive.overheat"); modeColor = C_WARN; }
                else { mode = tr("drive.ready"); modeColor = C_OK; }
            }
        }
        if (shuttle) {
            boolean ready = terminal.phase() == JumpTerminalBlockEntity.Phase.IDLE && shipOk;
            drive.add(new Line(tr("drive.mode"), tr("drive.shuttle"),
                    ready ? 0xFFA7D3DE : C_WARN));
            // How big a ship this one can be: the limits it was last applied, or the default.
            boolean known = terminal.limitLength() > 0;
            drive.add(new Line(tr("drive.size"), tr("drive.size_value",
                    known ? terminal.limitLength() : 10,
                    known ? terminal.limitWidth() : 5,
                    known ? terminal.limitHeight() : 5), C_DIM));
        } else {
            drive.add(new Line(tr("drive.mode"), mode, modeColor));
            // Heat is read as a percentage; the bar clamps it, the number does not.
            drive.add(new Line(tr("drive.heat"),
                    bar(heat / 100) + String.format(" %d%%", Math.round(heat)),
                    heat > 70 ? C_WARN : C_TEXT));
            drive.add(new Line(tr("drive.cells"), terminal.cells() + " / 16",
                    terminal.cells() == 0 ? C_WARN : C_TEXT));
        }
        String shipText;
        int shipColor = C_TEXT;
        switch (terminal.shipState()) {
            case TOO_MANY, TOO_LARGE -> { shipText = tr("drive.ship_big"); shipColor = C_WARN; }
            case OK -> shipText = ship <= 1 ? tr("drive.ship_alone") : tr("drive.ship_value", ship);
            default -> { shipText = "?"; shipColor = C_DIM; }
        }
        // Mid-edit, the ship the drive will fly is not the one the controller sees — say so.
        if (terminal.editing()) { shipText = tr("drive.ship_edit", ship); shipColor = C_GOLD; }
        // A saved plan is named so, unless the ship readout already flags a problem.
        else if (terminal.hasPlan() && shipColor == C_TEXT) shipText = tr("drive.ship_saved", ship);
        drive.add(new Line(tr("drive.ship"), shipText, shipColor));
        if (heatCost > 0) {
            int cells = JumpDrive.cellCost(here, target, ship);
            drive.add(new Line(tr("drive.cost"), tr(
                    cells == 1 ? "drive.cost_value_one" : "drive.cost_value",
                    cells, Math.round(heatCost)), C_DIM));
        }

        // --- Scan ----------------------------------------------------------------------
        // A top-down map of the current system; a shuttle's scan lists usable resources.
        List<Dot> map = new ArrayList<>();
        String note;
        int noteColor = C_DIM;
        if (here != null && here.blackHole()) {
            map.add(new Dot(0, 0, "?", C_ALARM));
            if (inSpace) {
                Vec3 pos = where;
                // With no orbits drawn near a black hole, the scale is set by the player's own
                // distance, leaving them at about 91% of the radius; the floor of 1 keeps the
                // scale positive at the centre.
                double max = Math.max(1, pos.distanceTo(here.starPos())) * 1.1;
                map.add(new Dot((float) (pos.x / max), (float) (pos.z / max), "▲", C_OK));
            }
            note = tr("scan.dark"); noteColor = C_ALARM;
        } else if (here != null && shuttle) {
            // Every body with resources a shuttle can use, and which bodies hold each resource.
            List<PlanetDef> planets = Planets.inSystem(here.index());
            double max = 1;
            // The floor of 1 prevents dividing by zero when the system has no planets or they sit
            // at the centre.
            for (PlanetDef p : planets) max = Math.max(max, Math.hypot(p.spacePos().x, p.spacePos().z));
            max *= 1.08;
            // The alpha bits are forced on, since the star colour comes as plain RGB.
            map.add(new Dot(0, 0, "✹", 0xFF000000 | here.starColor()));
            Map<String, List<String>> found = new LinkedHashMap<>();
            // Pre-seeding keeps the resource lines in RESOURCES order and gives every name a list;
            // a resource outside RESOURCES would make found.get return null.
            for (String r : Shuttle.RESOURCES) found.put(r, new ArrayList<>());
            for (PlanetDef p : planets) {
                if (!Shuttle.useful(p)) continue;
                map.add(new Dot((float) (p.spacePos().x / max), (float) (p.spacePos().z / max), "●",
                        p == body ? C_OK : 0xFFA7D3DE));
                // A body holding several resources is listed under each one.
                for (String r : Shuttle.resources(p)) found.get(r).add(p.displayName());
            }
            StringBuilder sb = new StringBuilder();
            for (var e : found.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(tr("res." + e.getKey(), String.join(", ", e.getValue())));
            }
            if (inSpace) {
                Vec3 pos = where;
                // Unlike the planets, the player can lie beyond the outermost orbit, so the marker
                // is clamped to the rim.
                map.add(new Dot((float) Math.max(-1, Math.min(1, pos.x / max)),
                        (float) Math.max(-1, Math.min(1, pos.z / max)), "▲", C_OK));
            }
            note = sb.length() > 0 ? sb.toString()
                    : tr("scan.shuttle_none"); noteColor = 0xFFA7D3DE;
        } else if (here != null) {
            List<PlanetDef> planets = Planets.inSystem(here.index());
            // A planar cut: positions scaled so the outermost orbit sits just inside the rim.
            double max = 1;
            for (PlanetDef p : planets) max = Math.max(max, Math.hypot(p.spacePos().x, p.spacePos().z));
            max *= 1.08; // a margin, so the outermost body is not pinned to the rim
            map.add(new Dot(0, 0, "✹", 0xFF000000 | here.starColor()));
            ObeliskDef next = Obelisks.nearestMissing(CodexClient.facts(), level.dimension());
            // The obelisk is marked only when its planet lies in the system being shown.
            PlanetDef obeliskPlanet = next != null && Obelisks.planet(next).system() == here.index()
                    ? Obelisks.planet(next) : null;
            for (PlanetDef p : planets) {
                boolean ob = p == obeliskPlanet;
                map.add(new Dot((float) (p.spacePos().x / max), (float) (p.spacePos().z / max), ob ? "◆" : "●",
                        ob ? C_GOLD : p == body ? C_OK : C_TEXT));
            }
            // The player's position, clamped to the map.
            if (inSpace) {
                Vec3 pos = where;
                map.add(new Dot((float) Math.max(-1, Math.min(1, pos.x / max)),
                        (float) Math.max(-1, Math.min(1, pos.z / max)), "▲", C_OK));
            }
            // Point at the nearest obelisk not yet found, if it lies in this system.
            if (obeliskPlanet != null) {
                note = tr("scan.obelisk", obeliskPlanet.displayName(),
                        Obelisks.numeral(next.index()));
                noteColor = C_GOLD;
            } else note = tr("scan.none");
        } else {
            note = tr("scan.no_system");
        }

        return new Display(new Panel(tr("panel.nav"), nav), new Panel(tr("panel.flight"), flight),
                new Panel(tr("panel.drive"), drive), new Panel(tr("panel.scan"), List.of()),
                map, note, noteColor, false, shuttle);
    }

    /** The shuttle console's accent colour. */
    private static final int SHUTTLE_ACCENT = 0xFF6EA8BE;

    /** A ten-cell heat bar: {@code ▮▮▮▮▯▯▯▯▯▯}. */
    public static String bar(double fraction) {
        // Rounded to the nearest tenth, so 0.44 fills 4 cells and 0.45 fills 5; fractions outside
        // [0, 1] are clamped.
        int filled = (int) Math.round(Math.max(0, Math.min(1, fraction)) * 10);
        return "▮".repeat(filled) + "▯".repeat(10 - filled);
    }
}
