package dev.dratalio.jump;

import dev.dratalio.Dratalio;
import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.flight.Cruise;
import dev.dratalio.flight.CruiseShip;
import dev.dratalio.flight.PlanetFlight;
import dev.dratalio.flight.ShipFlight;
import dev.dratalio.flight.ShipSight;
import dev.dratalio.quantum.BlackHole;
import dev.dratalio.quantum.Quantum;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The jump drive: the terminal screen's actions, and the hyperspace jump itself.
 *
 * <p>A jump charges ({@link JumpTerminalBlockEntity.Phase#CHARGING}), travels
 * ({@link JumpTerminalBlockEntity.Phase#TRANSLIGHT}), then the hull and its crew arrive in the
 * target system and the terminal goes back to IDLE. Running jumps are kept in memory only: a
 * terminal reloaded with a phase left over falls back to IDLE (see the block entity's onLoad).
 *
 * <p>The cost helpers are also read by the client's terminal screen, so this class holds no
 * server-only state at load.
 */
@EventBusSubscriber(modid = Dratalio.MODID)
public final class JumpDrive {
    /** Drive charge before the jump, in server ticks (the client's warp starts 1.1 s before its end). */
    public static final int CHARGE_TICKS = 100;
    /** Translight travel, in server ticks. */
    public static final int TRAVEL_TICKS = 200;

    /** Hull blocks per jump cell: 4096 blocks cost two cells, 32768 cost sixteen (see Config). */
    public static final int CELL_BLOCKS = 2048;
    /** Heat of any jump, in percent. */
    private static final double HEAT_BASE = 10.0;
    /** Heat per light year. */
    private static final double HEAT_PER_LY = 0.4;
    /** Heat per jump cell beyond the first: a bigger hull heats the drive more. */
    private static final double HEAT_PER_CELL = 2.0;

    /** The terminal screen closes beyond 8 blocks; actions from further away are dropped. */
    private static final double USE_RANGE = 8.0;
    /** Players this close to the hull box count as aboard (the same margin as the ship's carry box). */
    private static final double CREW_MARGIN = 2.0;

    /** A jump under way at one terminal. */
    private static final class Jump {
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final UUID pilot;
        final String target;
        /** Started in the cruise lane: only a cruising ship may arrive. */
        final boolean cruise;
        final int cells;
        final double heat;
        /** Who was shown the jump, to be told if it fails. */
        final List<UUID> crew;
        /**
         * Counts down the charge first. It is reset to TRAVEL_TICKS when the charge ends.
         */
        int ticks = CHARGE_TICKS;

        Jump(ResourceKey<Level> dim, BlockPos pos, UUID pilot, String target, boolean cruise,
             int cells, double heat, List<UUID> crew) {
            this.dim = dim;
            this.pos = pos;
            this.pilot = pilot;
            this.target = target;
            this.cruise = cruise;
            this.cells = cells;
            this.heat = heat;
            this.crew = crew;
        }
    }

    /** Running jumps, keyed by dimension and position like the quantum windups. */
    private static final Map<String, Jump> JUMPS = new HashMap<>();
    /** The server the running jumps belong to: another server drops them, as ShipMover.hold does. */
    private static MinecraftServer owner;

    private JumpDrive() {
    }

    /**
     * Dimension id plus packed position, so terminals at the same spot in different dimensions
     * don't collide.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim.location() + "@" + pos.asLong();
    }

    /** A jump of this level's server is running at this terminal. */
    public static boolean isActive(Level level, BlockPos pos) {
        // Jumps left by an earlier server don't count, even before the map is cleared.
        return level.getServer() == owner && JUMPS.containsKey(key(level.dimension(), pos));
    }

    // ---------------------------------------------------------------------------------------
    // Readouts
    // ---------------------------------------------------------------------------------------

    /** Records a scan on the terminal: block count, state and the limits it was judged by. */
    public static void note(JumpTerminalBlockEntity terminal, Ship ship) {
        // The switch has no default, so a new ship status won't compile until it is mapped here.
        JumpTerminalBlockEntity.ShipState state = switch (ship.status()) {
            case OK -> JumpTerminalBlockEntity.ShipState.OK;
            case TOO_MANY -> JumpTerminalBlockEntity.ShipState.TOO_MANY;
            case TOO_LARGE -> JumpTerminalBlockEntity.ShipState.TOO_LARGE;
        };
        terminal.setShip(ship.size(), state);
        Ship.Limits limits = ship.limits();
        terminal.setLimits(limits.length(), limits.width(), limits.height());
    }

    /**
     * The players aboard: anyone within the hull box (grown by {@link #CREW_MARGIN}), anyone in
     * the terminal's lane slot when it is cruising, and the pilot, who may be null.
     */
    public static List<ServerPlayer> crew(ServerLevel level, BlockPos terminal, Ship ship, ServerPlayer pilot) {
        AABB box = ship.bounds().inflate(CREW_MARGIN);
        // -1 stands for outside the lane, and no player's slot matches it.
        int slot = Cruise.inLane(level.dimension(), terminal.getX()) ? Cruise.slotAt(terminal.getX()) : -1;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            // Dead or spectating players are never taken, the pilot included.
            if (!p.isAlive() || p.isSpectator()) continue;
            // && binds tighter than ||, so the slot test is its own third alternative.
            if (p == pilot || box.contains(p.position()) || slot >= 0 && Cruise.slotAt(p.getX()) == slot) {
                out.add(p);
            }
        }
        return out;
    }

    /** A jump to or from a hidden system: the quantum key's jump, with no known distance. */
    public static boolean quantumJump(StarSystemDef here, StarSystemDef target) {
        // No target, or the same system, is never a quantum jump. Either end being hidden makes it
        // one. here may be null.
        return target != null && target != here && (target.hidden() || here != null && here.hidden());
    }

    /** The systems a terminal can be set to: every other system, hidden ones only with the quantum key. */
    public static List<StarSystemDef> targets(StarSystemDef here, boolean quantumKey) {
        List<StarSystemDef> out = new ArrayList<>();
        for (StarSystemDef s : Planets.SYSTEMS) {
            // Systems are compared by identity, so the current one is left out.
            if (s != here && (quantumKey || !s.hidden())) out.add(s);
        }
        return out;
    }

    /** Heat a jump adds, in percent (capped at 100, so a cold drive can always make it). */
    public static double heatCost(StarSystemDef here, StarSystemDef target, int shipBlocks) {
        // Both systems must be non-null. Example: 25 ly with a 4096-block hull gives 10 + 10 + 2 =
        // 22 percent.
        double ly = here.galaxyPos().distanceTo(target.galaxyPos());
        return Math.min(100.0, HEAT_BASE + ly * HEAT_PER_LY
                + (cellCost(here, target, shipBlocks) - 1) * HEAT_PER_CELL);
    }

    /** Jump cells a jump burns: one per started slice of {@link #CELL_BLOCKS} hull blocks. */
    public static int cellCost(StarSystemDef here, StarSystemDef target, int shipBlocks) {
        // Example: 1 to 2048 blocks cost 1, 4096 cost 2, 32768 cost 16 (a full terminal).
        return Math.min(JumpTerminalBlockEntity.MAX_CELLS,
                Math.max(1, (shipBlocks + CELL_BLOCKS - 1) / CELL_BLOCKS));
    }

    // ---------------------------------------------------------------------------------------
    // Terminal actions
    // ---------------------------------------------------------------------------------------

    /** An action from the terminal screen. Everything the client sent is checked here. */
    public static void handle(ServerPlayer player, TerminalActionPayload payload) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = payload.pos();
        // A position that is unloaded, out of reach or not a terminal ends the action before
        // anything is read from it.
        if (!level.isLoaded(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > USE_RANGE * USE_RANGE
                || !(level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity t)) {
            return;
        }
        switch (payload.action()) {
            case "scan" -> note(t, Ship.scan(level, pos));
            case "target" -> {
                StarSystemDef target = Planets.systemById(payload.arg()).orElse(null);
                // The target is checked against the same list the screen offers, so a hidden
                // system needs the quantum key. It can't change while a jump runs.
                if (target == null || isActive(level, pos) || t.phase() != JumpTerminalBlockEntity.Phase.IDLE
                        || !targets(ShipFlight.systemAt(level, pos), t.quantumKey()).contains(target)) return;
                t.setTarget(target.id());
            }
            case "color" -> {
                // Shuttles keep their palette.
                if (t.colorModule() && !Shuttle.is(t)) t.setPalette(payload.arg());
            }
            case "engage" -> engage(player, level, pos, t);
            case "flight" -> {
                if (takeoffBlocked(player, level, pos, t)) return;
                ShipFlight.takeoff(player, level, pos, t);
            }
            case "dropout" -> ShipFlight.dropOut(player, level, pos);
            case "atmo" -> {
                if (takeoffBlocked(player, level, pos, t)) return;
                PlanetFlight.start(player, level, pos, t);
            }
            case "edit" -> ShipPlan.toggle(player, level, pos, t);
            // Unknown actions are ignored.
            default -> {
            }
        }
    }

    /** A terminal being edited, or with a broken hull, doesn't take off. */
    private static boolean takeoffBlocked(ServerPlayer player, ServerLevel level, BlockPos pos, JumpTerminalBlockEntity t) {
        String why = ShipPlan.blocker(level, pos, t, true);
        if (why != null) fail(player, why);
        return why != null;
    }

    /** Starts the charge, after the checks the screen makes and the ones only the server can. */
    private static void engage(ServerPlayer player, ServerLevel level, BlockPos pos, JumpTerminalBlockEntity t) {
        StarSystemDef here = Planets.systemBySpace(level.dimension());
        StarSystemDef target = Planets.systemById(t.target()).orElse(null);
        // What the screen already forbids is dropped without a word: a shuttle, outside space,
        // no valid target, a drive not idle.
        if (Shuttle.is(t) || here == null || target == null || !targets(here, t.quantumKey()).contains(target)
                || t.phase() != JumpTerminalBlockEntity.Phase.IDLE || isActive(level, pos)
                || Quantum.erroring(level, t) || ShipFlight.busy(level, pos)) {
            return;
        }
        // In the lane only a steadily cruising ship jumps.
        boolean cruise = Cruise.inLane(level.dimension(), pos.getX());
        CruiseShip s = ShipFlight.shipAt(level, pos);
        // Engaging in the lane needs a ship in CRUISE mode at this terminal.
        if (cruise && (s == null || s.mode != CruiseShip.Mode.CRUISE)) return;
        if (BlackHole.trapped(level, pos)) {
            fail(player, "message.dratalio.blackhole.no_return");
            return;
        }
        String why = ShipPlan.blocker(level, pos, t, false);
        if (why != null) {
            fail(player, why);
            return;
        }
        // The hull is rescanned now and the readout refreshed, whatever the screen last showed.
        Ship ship = Ship.scanFull(level, pos);
        note(t, ship);
        if (!ship.ok()) {
            player.displayClientMessage(ship.tooBig(false), true);
            return;
        }
        int cells = cellCost(here, target, ship.size());
        double heat = heatCost(here, target, ship.size());
        // Nothing is spent here. Cells and heat are only charged on arrival, to the terminal at
        // its new place.
        if (t.cells() < cells) {
            player.displayClientMessage(Component.translatable("message.dratalio.terminal.no_cells", cells)
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Example: a drive at 80 percent refuses a 22-percent jump, since 102 exceeds 100.
        if (t.heat() + heat > 100.0) {
            fail(player, "message.dratalio.terminal.overheat");
            return;
        }

        List<ServerPlayer> crew = crew(level, pos, ship, player);
        boolean quantum = quantumJump(here, target);
        // The warp flows along the bow: the cruise heading, or the terminal's back.
        Direction bow = s != null ? s.forward : bow(level.getBlockState(pos));
        Vec3 center = ship.bounds().getCenter();
        // A distance of -1 marks a quantum jump. The flag is 1 toward a hidden system, 2 out of
        // one, and 0 otherwise.
        JumpEffectPayload fx = new JumpEffectPayload(CHARGE_TICKS, TRAVEL_TICKS,
                quantum ? -1f : (float) here.galaxyPos().distanceTo(target.galaxyPos()),
                target.hidden() ? "???" : target.displayName(),
                bow.getStepX(), bow.getStepY(), bow.getStepZ(),
                center.x, center.y, center.z, ShipSight.size(ship.min(), ship.max()),
                target.hidden() ? 1 : here.hidden() ? 2 : 0, target.id());
        List<UUID> shown = new ArrayList<>();
        for (ServerPlayer p : crew) {
            PacketDistributor.sendToPlayer(p, fx);
            shown.add(p.getUUID());
        }
        // Jumps from an earlier server are dropped before this server's first one is stored.
        if (owner != level.getServer()) {
            JUMPS.clear();
            owner = level.getServer();
        }
        // pos.immutable() keeps the stored position from changing under the jump.
        JUMPS.put(key(level.dimension(), pos), new Jump(level.dimension(), pos.immutable(), player.getUUID(),
                target.id(), cruise, cells, heat, shown));
        // Set once the jump is stored, so the first tick finds both in step.
        t.setPhase(JumpTerminalBlockEntity.Phase.CHARGING);
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.5f, 0.6f);
    }

    /** The bow of a parked ship: opposite the terminal's face, as when it takes off. */
    private static Direction bow(BlockState state) {
        // A state without FACING counts as facing SOUTH, which gives a NORTH bow.
        return (state.hasProperty(JumpTerminalBlock.FACING)
                ? state.getValue(JumpTerminalBlock.FACING) : Direction.SOUTH).getOpposite();
    }

    // ---------------------------------------------------------------------------------------
    // The jump
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Cheap exit on the common tick with no jumps.
        if (JUMPS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server != owner) {
            JUMPS.clear();
            return;
        }
        // Iterates a copy, because jumps are removed from the map inside the loop.
        for (Jump j : List.copyOf(JUMPS.values())) {
            ServerLevel level = server.getLevel(j.dim);
            // With the terminal gone, nobody is kept and everyone shown the jump gets the failure.
            if (level == null || !(level.getBlockEntity(j.pos) instanceof JumpTerminalBlockEntity t)) {
                // Terminal broken (or its world gone) during the jump.
                JUMPS.remove(key(j.dim, j.pos));
                abort(server, j, List.of(), "message.dratalio.terminal.jump_failed");
                continue;
            }
            // Pre-decrement: a count of 100 runs out on the hundredth tick.
            if (--j.ticks > 0) {
                continue;
            }
            // The first time the count runs out ends the charge. The second ends the travel.
            if (t.phase() == JumpTerminalBlockEntity.Phase.CHARGING) {
                t.setPhase(JumpTerminalBlockEntity.Phase.TRANSLIGHT);
                j.ticks = TRAVEL_TICKS;
                level.playSound(null, j.pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0f, 0.5f);
                continue;
            }
            // Removed before arriving, so a failed arrival is never retried.
            JUMPS.remove(key(j.dim, j.pos));
            arrive(server, level, j, t);
        }
    }

    /** End of the travel: the hull and its crew come out in the target system. */
    private static void arrive(MinecraftServer server, ServerLevel level, Jump j, JumpTerminalBlockEntity t) {
        StarSystemDef here = Planets.systemBySpace(level.dimension());
        StarSystemDef target = Planets.systemById(j.target).orElse(null);
        ServerLevel to = target == null ? null : server.getLevel(target.spaceDimension());
        // Every failed arrival puts the terminal back to IDLE and charges no cells or heat.
        if (here == null || to == null) {
            t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
            abort(server, j, List.of(), "message.dratalio.flight.no_dimension");
            return;
        }
        Ship ship = Ship.scanFull(level, j.pos);
        note(t, ship);
        ServerPlayer pilot = server.getPlayerList().getPlayer(j.pilot);
        // The pilot is carried only if still in this level and within 8 blocks of the terminal.
        if (pilot != null && (pilot.level() != level
                || pilot.distanceToSqr(Vec3.atCenterOf(j.pos)) > USE_RANGE * USE_RANGE)) {
            pilot = null; // walked off: not carried for having pressed the button
        }
        List<ServerPlayer> crew = crew(level, j.pos, ship, pilot);
        Vec3 heading = ShipFlight.jumpHeading(here, target);
        BlockPos arrived;
        if (j.cruise) {
            CruiseShip s = ShipFlight.shipAt(level, j.pos);
            // A ship that left cruise meanwhile (entry, landing, drop-out) doesn't jump.
            if (s == null || s.mode != CruiseShip.Mode.CRUISE || !ShipFlight.hyperjump(level, j.pos, target)) {
                t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
                abort(server, j, List.of(), "message.dratalio.terminal.jump_failed");
                return;
            }
            // The anchor is where the terminal is looked up after the jump.
            arrived = s.anchor;
        } else {
            if (!ship.ok()) {
                t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
                abort(server, j, List.of(), "message.dratalio.terminal.jump_failed");
                return;
            }
            // Parked in open space at the target's arrival point, as a drop-out parks.
            BlockPos off = ShipMover.findParking(ship, j.pos, to,
                    BlockPos.containing(SpaceTravel.arrivalPoint(target, true)));
            if (off == null) {
                t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
                abort(server, j, List.of(), "message.dratalio.terminal.no_room");
                return;
            }
            carry(ship, level, to, target, off, crew, heading);
            // The terminal moves by the same offset as the hull.
            arrived = j.pos.offset(off);
        }
        // The ones who saw the jump start but stayed behind see it end.
        abort(server, j, crew, null);
        // Cells and heat land on the terminal at its new place. If none is found there, nothing is
        // charged.
        if (to.getBlockEntity(arrived) instanceof JumpTerminalBlockEntity moved) {
            moved.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
            moved.setCells(moved.cells() - j.cells);
            moved.addHeat(j.heat);
        }
        to.playSound(null, arrived, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.8f);
    }

    /**
     * Carries a parked hull and its crew into the target's space, each player keeping their place
     * on board, like ShipFlight carries a ship it parks.
     */
    private static void carry(Ship ship, ServerLevel from, ServerLevel to, StarSystemDef target, BlockPos off,
                              List<ServerPlayer> crew, Vec3 heading) {
        for (ServerPlayer p : crew) {
            // Riders are dismounted before the hull moves.
            if (p.isPassenger()) p.stopRiding();
        }
        AABB box = ship.bounds().move(off.getX(), off.getY(), off.getZ()).inflate(CREW_MARGIN);
        // Arrivals are taken before the move, while everyone still stands on the old hull.
        List<Vec3> arrivals = new ArrayList<>();
        for (ServerPlayer p : crew) {
            // Each arrival is the player's current spot shifted by the hull's offset.
            arrivals.add(p.position().add(off.getX(), off.getY(), off.getZ()));
        }
        float size = ShipSight.size(ship.min(), ship.max());
        ShipSight.fx(from, "jump_out", ship.bounds().getCenter(), size, heading, crew);
        ShipMover.move(ship, from, to, off, crew, ShipMover.ASTEROID_ONLY);
        // The first hull block is taken as the terminal.
        BlockPos terminal = ship.blocks().get(0).offset(off);
        ShipLife.refresh(to, terminal);
        for (int i = 0; i < crew.size(); i++) {
            ServerPlayer p = crew.get(i);
            Vec3 at = arrivals.get(i);
            // Someone who stood off the hull is given a pocket of room in the open.
            SpaceTravel.arriveAt(p, target, at, p.getYRot(), p.getXRot(), !box.contains(at));
        }
        ShipSight.fx(to, "jump_in", box.getCenter(), size, heading, crew);
    }

    /**
     * Ends the jump effect for those who were shown it and are not in {@code keep}; with a
     * message, tells them why.
     */
    private static void abort(MinecraftServer server, Jump j, List<ServerPlayer> keep, String message) {
        for (UUID id : j.crew) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Offline players are skipped. The crew in keep see no cancel.
            if (p == null || keep.contains(p)) continue;
            PacketDistributor.sendToPlayer(p, JumpEffectPayload.cancel());
            if (message != null) fail(p, message);
        }
    }

    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
