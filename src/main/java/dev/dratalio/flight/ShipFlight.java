/*
 * Runs ship flight on the server, from takeoff through cruise, hyperjump and the return to the
 * ground. A takeoff either lifts a planet-side hull straight into a cruise slot of its system's
 * space or queues an Engage that does the same after a few ticks. Each server tick then counts
 * down those Engages, teleports pending boardings, expires freezes and steps every CruiseShip in
 * CruiseData, finishing drop-outs, atmospheric entries and landings by moving the blocks and their
 * crew. The static lists ENGAGES, BOARDINGS and FROZEN live only in memory, while CruiseData is
 * marked dirty so ship state persists. Player tick and login handlers recover players left in an
 * empty slot or cut off mid-boarding.
 */
package dev.dratalio.flight;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.Ship;
import dev.dratalio.jump.ShipLife;
import dev.dratalio.jump.ShipMover;
import dev.dratalio.jump.ShipPlan;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.quantum.BlackHole;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.Comets;
import dev.dratalio.space.Moons;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.Preload;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Le vol des vaisseaux : départ de planète, croisière, saut hyperespace, retour au sol.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipFlight {

    /** Durée du décollage depuis une planète. */
    public static final int TAKEOFF_TICKS = 60;
    /** Décollage depuis l'espace : quelques ticks avant le passage en croisière. */
    public static final int ENGAGE_TICKS = 8;
    /** Hauteur de décollage de la coque dans l'animation. */
    public static final float LIFT_HEIGHT = 56f;

    /**
     * control accepts input only from a player whose squared distance to the terminal centre is at
     * most 6 * 6 = 36, so pilots must stand within six blocks.
     */
    public static final double PILOT_DISTANCE = 6.0;
    /**
     * Radius in blocks within which non-crew players in the launch level receive the outside
     * version of the takeoff or landing ghost.
     */
    private static final double OBSERVER_RANGE = 256.0;
    /**
     * Key of a tag in a player's persistent data holding the target dimension and x, y, z of a
     * pending boarding; liftOff writes it, the boarding pass in onServerTick removes it, and
     * onLogin reads it back if the player was offline when the boarding came due.
     */
    private static final String BOARDING_TAG = "dratalio_boarding";

    /** Décollage en cours depuis l'espace, déclenché quand le compte de ticks arrive à zéro. */
    private static final class Engage {
        /**
         * Only the dimension, the terminal position and the pilot's UUID are kept, so engage looks
         * the level, terminal and pilot up again when the count runs out; the pilot may then be
         * offline.
         */
        final ResourceKey<Level> dim;
        final BlockPos terminal;
        final UUID pilot;
        /**
         * Decremented once per server tick in onServerTick; the Engage fires on the tick it
         * reaches zero or below.
         */
        int ticks;

        Engage(ResourceKey<Level> dim, BlockPos terminal, UUID pilot, int ticks) {
            this.dim = dim;
            this.terminal = terminal;
            this.pilot = pilot;
            this.ticks = ticks;
        }
    }

    /** Passager à transporter vers {@code at} une fois le tick {@code tick} atteint. */
    private record Boarding(UUID player, ResourceKey<Level> dim, Vec3 at, long tick) {}

    /**
     * Filled by takeoff from space and drained by onServerTick; busy scans it so a terminal cannot
     * be engaged twice while waiting.
     */
    private static final List<Engage> ENGAGES = new ArrayList<>();
    /**
     * Filled by liftOff, one entry per crew member, and drained by onServerTick once the server
     * tick reaches each entry's tick.
     */
    private static final List<Boarding> BOARDINGS = new ArrayList<>();
    /** Joueur → tick jusqu'auquel il reste figé. */
    private static final Map<UUID, Long> FROZEN = new HashMap<>();

    private ShipFlight() {
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Lecture des blocs
    // ---------------------------------------------------------------------------------------------------------------

    /** Le système de la dimension où se trouve ce bloc. */
    public static StarSystemDef systemAt(Level level, BlockPos pos) {
        // Only the dimension matters here; pos is not used.
        return Obelisks.systemOf(level.dimension());
    }

    /** Le vaisseau en croisière dont ce bloc est le terminal, ou {@code null}. */
    public static CruiseShip shipAt(Level level, BlockPos pos) {
        // The lane check on x comes first, so terminals outside cruise lanes never reach
        // CruiseData; a level without a server also yields null.
        if (!Cruise.inLane(level.dimension(), pos.getX()) || level.getServer() == null) {
            return null;
        }
        // A slot can hold a ship from another system, so the slot's ship only counts if its anchor
        // is exactly this position and its system's space dimension is this level; any other block
        // in the lane gives null.
        CruiseShip s = CruiseData.get(level.getServer()).bySlot(Cruise.slotAt(pos.getX()));
        return s != null && s.anchor.equals(pos) && s.systemDef().spaceDimension().equals(level.dimension()) ? s : null;
    }

    /** Décollage en cours depuis l'espace à ce terminal. */
    public static boolean busy(Level level, BlockPos pos) {
        // Linear scan of pending space takeoffs; matches on both dimension and exact terminal
        // position.
        for (Engage e : ENGAGES) {
            if (e.dim.equals(level.dimension()) && e.terminal.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Le joueur est figé par un transport en cours, ou à bord d'un vol atmosphérique. */
    public static boolean frozen(ServerPlayer player) {
        Long until = FROZEN.get(player.getUUID());
        // && binds tighter than ||, so this reads (an unexpired freeze entry exists) or (the
        // player is aboard an atmospheric flight); an expired entry not yet purged by onServerTick
        // already counts as not frozen.
        return until != null && player.server.getTickCount() < until || PlanetFlight.aboard(player);
    }

    /**
     * Returns null when the system's space dimension is not loaded; stepShips skips such ships for
     * that tick.
     */
    private static ServerLevel levelOf(MinecraftServer server, CruiseShip s) {
        return server.getLevel(s.systemDef().spaceDimension());
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Départ de planète
    // ---------------------------------------------------------------------------------------------------------------

    /** Départ depuis le terminal : décollage depuis une planète, ou passage en croisière depuis l'espace. */
    public static void takeoff(ServerPlayer player, ServerLevel level, BlockPos pos, JumpTerminalBlockEntity terminal) {
        // A planet dimension leads to liftOff below; a system's space dimension queues an Engage;
        // anything else is refused.
        PlanetDef planet = Planets.byDimension(level.dimension()).orElse(null);
        StarSystemDef space = Planets.systemBySpace(level.dimension());
        if (planet == null && space == null) {
            fail(player, "message.dratalio.flight.no_takeoff");
            return;
        }
        // A terminal already in a cruise lane belongs to a cruising ship, so the request is
        // ignored without a message.
        if (space != null && Cruise.inLane(level.dimension(), pos.getX())) {
            return; // déjà dans une case de croisière
        }
        // Refused silently while an Engage is queued here or a jump is running at this terminal,
        // which keeps one action per terminal.
        if (busy(level, pos) || JumpDrive.isActive(level, pos)) {
            return;
        }
        // The scan result is noted on the terminal before the validity check, so a failed scan is
        // recorded too; an invalid scan shows its own too-big message.
        Ship ship = Ship.scanFull(level, pos);
        JumpDrive.note(terminal, ship);
        if (!ship.ok()) {
            player.displayClientMessage(ship.tooBig(true), true);
            return;
        }

        // planet is null only in a space dimension here, because the case where both are null
        // returned above; the ship itself is moved later by engage.
        if (planet == null) {
            // immutable() is taken because the Engage outlives this call and the passed position
            // could be a mutable instance.
            ENGAGES.add(new Engage(level.dimension(), pos.immutable(), player.getUUID(), ENGAGE_TICKS));
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 1.2f);
            FlightFxPayload fx = new FlightFxPayload("engage", ENGAGE_TICKS);
            for (ServerPlayer p : JumpDrive.crew(level, pos, ship, player)) {
                PacketDistributor.sendToPlayer(p, fx);
            }
        } else {
            liftOff(player, level, pos, ship, planet);
        }
    }

    /** Décollage depuis une planète : le vaisseau passe en croisière dans l'espace de son système. */
    private static void liftOff(ServerPlayer pilot, ServerLevel from, BlockPos pos, Ship ship, PlanetDef planet) {
        // Reserves a cruise slot, moves the hull into it in the system's space, sets the cruise
        // position and orientation, and schedules each crew member's teleport after TAKEOFF_TICKS.
        MinecraftServer server = from.getServer();
        StarSystemDef sys = Planets.SYSTEMS.get(planet.system());
        ServerLevel to = server.getLevel(sys.spaceDimension());
        if (to == null) {
            fail(pilot, "message.dratalio.flight.no_dimension");
            return;
        }
        CruiseData data = CruiseData.get(server);
        // The slot is taken from CruiseData but the ship joins data.ships only at the end of this
        // method, after the blocks have moved.
        int slot = data.freeSlot();
        // The offset is computed from the current terminal towards the slot origin (slotX(slot),
        // SLOT_Y, 0) in the target level; null means no free space, and nothing has moved yet when
        // that happens.
        BlockPos off = ShipMover.findOffset(ship, pos, to, new BlockPos(Cruise.slotX(slot), Cruise.SLOT_Y, 0));
        if (off == null) {
            fail(pilot, "message.dratalio.terminal.no_room");
            return;
        }
        // The new ship's anchor is the terminal position plus off, that is where the terminal will
        // stand once ShipMover has moved the hull.
        CruiseShip s = newShip(slot, sys, from, pos, ship, off);
        // Le vaisseau apparaît au zénith de la planète, au rayon de sortie, orienté selon le ciel.
        double angle = SpaceTravel.skyAngle(from);
        // Start point is the planet's space position plus the zenith direction scaled by the exit
        // radius; for example, with a zenith of (0, 1, 0) and an exit radius of 500 the ship
        // starts 500 units above the planet's centre.
        Vec3 p = planet.spacePos().add(planet.zenith(angle).scale(planet.exitRadius()));
        s.pos.set(p.x, p.y, p.z);
        // The sky axes X, Y and Z are mapped into space at the current sky angle, so the ship
        // leaves facing the way the planet's sky is turned.
        Vec3 ex = planet.skyToSpace(new Vec3(1, 0, 0), angle), ey = planet.skyToSpace(new Vec3(0, 1, 0), angle),
                ez = planet.skyToSpace(new Vec3(0, 0, 1), angle);
        // JOML fills columns from each group of three values, so ex, ey and ez become the matrix
        // columns; the normalized rotation of that basis is written into s.rot.
        new Matrix3d(ex.x, ex.y, ex.z, ey.x, ey.y, ey.z, ez.x, ez.y, ez.z).getNormalizedRotation(s.rot);
        // The crew is gathered before the move, while they still stand around the original hull.
        List<ServerPlayer> crew = JumpDrive.crew(from, pos, ship, pilot);
        ShipGhostPayload ghost = ShipGhostPayload.of(ship, from, pos, pos, TAKEOFF_TICKS, LIFT_HEIGHT, true, true);
        showGhost(from, pos, ghost, crew);
        FlightFxPayload fx = new FlightFxPayload("takeoff", TAKEOFF_TICKS);
        // All boardings share one due tick, now + 60; the freeze below lasts 64 ticks so players
        // stay still until their teleport has run.
        long done = server.getTickCount() + TAKEOFF_TICKS;
        for (ServerPlayer c : crew) {
            PacketDistributor.sendToPlayer(c, fx);
            // Each crew member is shifted by the same offset as the blocks, so they keep their
            // spot aboard; a player at (100, 70, 5) with off (2000, 0, -5) boards at (2100, 70,
            // 0).
            Vec3 at = c.position().add(off.getX(), off.getY(), off.getZ());
            BOARDINGS.add(new Boarding(c.getUUID(), to.dimension(), at, done));
            freeze(c, TAKEOFF_TICKS + 4);
            // The boarding is also kept in persistent data so onLogin can finish it if the player
            // disconnects before the due tick.
            CompoundTag b = new CompoundTag();
            b.putString("dim", to.dimension().location().toString());
            b.putDouble("x", at.x);
            b.putDouble("y", at.y);
            b.putDouble("z", at.z);
            c.getPersistentData().put(BOARDING_TAG, b);
        }
        from.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.0f, 0.6f);
        // The blocks move now, while the crew only follows at the due tick through BOARDINGS.
        ShipMover.move(ship, from, to, off, crew, ShipMover.ASTEROID_ONLY);
        ShipLife.refresh(to, s.anchor);
        // The ship is registered and marked dirty only after the move, so stepShips never sees a
        // slot whose hull has not arrived.
        data.ships.add(s);
        data.setDirty();
        ShipSight.fx(to, s, "arrive", planet.zenith(angle));
    }

    /**
     * Builds the cruise record: the anchor is the moved terminal, the stored facing is opposite to
     * the terminal's FACING (SOUTH when the block has no such property, so NORTH is stored), and
     * the shuttle flag comes from the block state.
     */
    private static CruiseShip newShip(int slot, StarSystemDef sys, ServerLevel from, BlockPos terminal, Ship ship,
                                      BlockPos off) {
        BlockState state = from.getBlockState(terminal);
        Direction facing = state.hasProperty(JumpTerminalBlock.FACING)
                ? state.getValue(JumpTerminalBlock.FACING) : Direction.SOUTH;
        CruiseShip s = new CruiseShip(slot, sys.id(), terminal.offset(off), facing.getOpposite());
        // Bounds are stored relative to the terminal, so they stay valid after the whole hull
        // shifts; a hull min of (10, 60, 10) with the terminal at (12, 64, 12) gives boundsMin
        // (-2, -4, -2).
        s.boundsMin = ship.min().subtract(terminal);
        s.boundsMax = ship.max().subtract(terminal);
        s.shuttle = Shuttle.is(state);
        return s;
    }

    /** L'ombre du lancement : une version pour l'équipage, une autre pour les témoins à portée. */
    private static void showGhost(ServerLevel level, BlockPos at, ShipGhostPayload ghost, List<ServerPlayer> crew) {
        // Crew members get the crew version; every other player of the level is then tested
        // against the range.
        for (ServerPlayer c : crew) {
            PacketDistributor.sendToPlayer(c, ghost.forCrew(true));
        }
        ShipGhostPayload seen = ghost.forCrew(false);
        for (ServerPlayer p : level.players()) {
            // The range is squared to compare against a squared distance, so witnesses within
            // OBSERVER_RANGE blocks of the block centre get the outside version of the ghost.
            if (!crew.contains(p) && p.distanceToSqr(Vec3.atCenterOf(at)) < OBSERVER_RANGE * OBSERVER_RANGE) {
                PacketDistributor.sendToPlayer(p, seen);
            }
        }
    }

    /**
     * Records the tick until which the player counts as frozen, dismounts them and zeroes their
     * motion; hurtMarked makes the server resend that motion to the client.
     */
    private static void freeze(ServerPlayer p, int ticks) {
        FROZEN.put(p.getUUID(), (long) p.server.getTickCount() + ticks);
        if (p.isPassenger()) {
            p.stopRiding();
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        // Invisible le temps du transport, un peu au-delà du gel.
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks + 10, 0, false, false, false));
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Retour au sol
    // ---------------------------------------------------------------------------------------------------------------

    /** Demande de sortie de croisière : le vaisseau s'aligne seul sur sa cible, puis se pose. */
    public static void dropOut(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Only a ship in CRUISE mode at this exact terminal, with no jump running, can start a
        // drop-out; otherwise nothing happens.
        CruiseShip s = shipAt(level, pos);
        if (s == null || s.mode != CruiseShip.Mode.CRUISE || JumpDrive.isActive(level, pos)) {
            return;
        }
        // Un terminal bloqué ne lance pas la descente.
        String why = level.getBlockEntity(pos) instanceof JumpTerminalBlockEntity t
                ? ShipPlan.blocker(level, pos, t, true) : null;
        if (why != null) {
            fail(player, why);
            return;
        }
        // Le vaisseau ne doit pas sortir des niveaux du monde : la cible est bornée en hauteur.
        int lo = level.getMinBuildHeight() + 2 + 8 - s.boundsMin.getY();
        // Example: maximum build height 320 and boundsMax.y 5 give hi = 320 - 1 - 2 - 8 - 5 = 304,
        // keeping the hull top ten blocks below the highest buildable row.
        int hi = level.getMaxBuildHeight() - 1 - 2 - 8 - s.boundsMax.getY();
        s.chooseDropTarget(lo, hi);
        // ALIGN is handled in stepShips, which switches to DROPPING once the ship is aligned and
        // within 1.5 of its target.
        s.mode = CruiseShip.Mode.ALIGN;
        CruiseData.get(level.getServer()).setDirty();
        level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2f, 0.8f);
        // Under 20 the crew sees the aligning message; from 10 000 the route is shown in km with
        // one decimal (12 345 gives "12.3 km"), otherwise in whole metres (850 gives "850 m").
        double far = s.dropDistance();
        for (ServerPlayer p : crewOf(level, s)) {
            p.displayClientMessage(far < 20.0
                    ? Component.translatable("message.dratalio.flight.aligning").withStyle(ChatFormatting.AQUA)
                    : Component.translatable("message.dratalio.flight.drop_route",
                    far >= 10_000.0 ? String.format("%.1f km", far / 1000.0) : String.format("%.0f m", far))
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Pilotage
    // ---------------------------------------------------------------------------------------------------------------

    public static void control(ServerPlayer player, FlightControlPayload c) {
        // Atmospheric flight takes the input first; cruise handling runs only when PlanetFlight
        // did not claim it.
        if (PlanetFlight.control(player, c)) {
            return; // piloté en atmosphère
        }
        ServerLevel level = player.serverLevel();
        // The terminal comes from the payload, so it is looked up in the sender's own level and
        // must be the anchor of a cruising ship.
        CruiseShip s = shipAt(level, c.terminal());
        if (s == null || player.distanceToSqr(Vec3.atCenterOf(c.terminal()))
                > PILOT_DISTANCE * PILOT_DISTANCE) {
            return; // trop loin des commandes
        }
        // Inputs are only stored on the ship together with the tick and the pilot's UUID; nothing
        // moves in this method.
        s.inThrottle = c.throttle();
        s.inYaw = c.yaw();
        s.inPitch = c.pitch();
        s.inRoll = c.roll();
        s.inLift = c.lift();
        s.lastInput = player.server.getTickCount();
        s.lastPilot = player.getUUID();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Saut hyperespace
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Déplace le vaisseau en croisière vers l'espace du système cible.
     *
     * @return vrai si le vaisseau a sauté.
     */
    public static boolean hyperjump(ServerLevel from, BlockPos terminal, StarSystemDef target) {
        // Only a cruising ship anchored at this terminal can jump, and a target system whose space
        // dimension is not loaded refuses the jump.
        CruiseShip s = shipAt(from, terminal);
        if (s == null) {
            return false;
        }
        MinecraftServer server = from.getServer();
        ServerLevel to = server.getLevel(target.spaceDimension());
        if (to == null) {
            return false;
        }
        // Place réservée dans le système cible, comme pour une création.
        Ship ship = Ship.scanFull(from, s.anchor);
        BlockPos off = ship.ok() ? ShipMover.findOffset(ship, s.anchor, to,
                new BlockPos(Cruise.slotX(s.slot), Cruise.SLOT_Y, 0)) : null;
        if (off == null) {
            return false;
        }
        // Crew, effects, sight and the "gone" broadcast are all handled in the old level before
        // carry moves blocks and players.
        List<ServerPlayer> crew = crewOf(from, s);
        Vec3 heading = jumpHeading(s.systemDef(), target);
        ShipSight.fx(from, s, "jump_out", heading);
        ShipSight.drop(server, s.slot);
        broadcast(from, s, true);
        // space is false here, so crew members outside the hull box are put on the deck and every
        // crew member is teleported with SpaceTravel.transport.
        carry(ship, from, to, off, crew, ShipMover.ASTEROID_ONLY, false);
        ShipMover.checkLeftovers(from, ship.min(), ship.max());
        // The cruise record is switched to the target system and reset: arrival position, zero
        // speed, throttle and lift, CRUISE mode, and an anchor moved by the same offset as the
        // blocks.
        Vec3 at = SpaceTravel.arrivalPoint(target, true);
        s.system = target.id();
        s.anchor = s.anchor.offset(off);
        s.pos.set(at.x, at.y, at.z);
        s.speed = 0.0;
        s.throttle = 0.0;
        s.lift = 0.0;
        s.mode = CruiseShip.Mode.CRUISE;
        CruiseData.get(server).setDirty();
        // The moved terminal is put back to IDLE in the target level.
        if (to.getBlockEntity(s.anchor) instanceof JumpTerminalBlockEntity t) {
            t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        }
        broadcast(to, s, false);
        ShipSight.fx(to, s, "jump_in", heading);
        return true;
    }

    /** La direction du saut dans la galaxie. */
    public static Vec3 jumpHeading(StarSystemDef from, StarSystemDef to) {
        // The direction is the normalized difference of galaxy positions; when the two systems sit
        // closer than 1e-6 (squared length below 1e-12) it falls back to +X instead of normalizing
        // a near-zero vector.
        Vec3 d = to.galaxyPos().subtract(from.galaxyPos());
        return d.lengthSqr() < 1e-12 ? new Vec3(1, 0, 0) : d.normalize();
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Tick
    // ---------------------------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Order each tick: finished Engages, due boardings, expired freezes, ship steps, then
        // ShipSight.
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        if (!ENGAGES.isEmpty()) {
            // Finished Engages are collected first and removed through the iterator; engage runs
            // only after the loop. With ENGAGE_TICKS = 8 the pre-decrement makes an Engage fire
            // eight server ticks after it was queued.
            List<Engage> ready = new ArrayList<>();
            Iterator<Engage> it = ENGAGES.iterator();
            while (it.hasNext()) {
                Engage e = it.next();
                if (--e.ticks <= 0) {
                    it.remove();
                    ready.add(e);
                }
            }
            for (Engage e : ready) {
                engage(server, e);
            }
        }
        // Les passagers en attente sont transportés une fois le décollage terminé.
        if (!BOARDINGS.isEmpty()) {
            // Due boardings are removed even when the player is offline or the dimension is
            // missing; the persistent tag is cleared only on a real teleport, so onLogin can still
            // finish an offline player's boarding.
            Iterator<Boarding> it = BOARDINGS.iterator();
            while (it.hasNext()) {
                Boarding b = it.next();
                if (tick < b.tick()) {
                    continue;
                }
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(b.player());
                ServerLevel to = server.getLevel(b.dim());
                if (p != null && to != null) {
                    p.getPersistentData().remove(BOARDING_TAG);
                    SpaceTravel.transport(p, to, b.at(), p.getYRot(), p.getXRot());
                }
            }
        }
        if (!FROZEN.isEmpty()) {
            // Removing through the values view drops the whole map entry once the server tick
            // reaches its limit.
            FROZEN.values().removeIf(until -> tick >= until);
        }
        CruiseData data = CruiseData.get(server);
        if (!data.ships.isEmpty()) {
            stepShips(server, data, tick);
        }
        // Tourne même sans vaisseau en croisière.
        ShipSight.tick(server, data, tick);
    }

    /** Pas de tous les vaisseaux en croisière : changements de mode et fins de manœuvres. */
    private static void stepShips(MinecraftServer server, CruiseData data, long tick) {
        // A copy is iterated because finishing a drop-out, a landing or a rescue removes the ship
        // from data.ships during the loop.
        for (CruiseShip s : List.copyOf(data.ships)) {
            ServerLevel level = levelOf(server, s);
            if (level == null) {
                continue;
            }
            // Filet de sécurité : le terminal a disparu, le vaisseau sort de croisière.
            if (tick % 20 == 3 && orphan(level, s)) {
                rescue(server, level, s);
                continue;
            }
            List<ServerPlayer> crew = crewOf(level, s);
            // crewed is refreshed before step, and atmospheric entry below requires it to be true.
            s.crewed = !crew.isEmpty();
            s.step(tick);
            if (s.mode == CruiseShip.Mode.CRUISE
                    && s.keepOffMoons(Moons.time(level.getGameTime())) && tick >= s.moonNotice) {
                s.moonNotice = tick + 80L; // un rappel toutes les 4 secondes, pas un par tick
                for (ServerPlayer c : crew) {
                    c.displayClientMessage(Component.translatable("message.dratalio.flight.moon")
                            .withStyle(ChatFormatting.GOLD), true);
                }
            }
            // Unlike the moon warning, the comet refusal is sent to the crew on every tick the
            // ship is kept off a comet.
            if (s.mode == CruiseShip.Mode.CRUISE && s.keepOffComet(Moons.time(level.getGameTime()))) {
                for (ServerPlayer c : crew) {
                    Comets.refuse(c);
                }
            }
            // Outside CRUISE the ship's area is held once per second so its chunks stay available
            // for the coming manoeuvre.
            if (s.mode != CruiseShip.Mode.CRUISE && tick % 20 == 0) {
                ShipMover.hold(level, s.anchor, s.boundsMin, s.boundsMax, s.slot);
            }
            if (s.systemDef().blackHole()) {
                BlackHole.approach(level, s, crew);
            }
            // Entrée atmosphérique : le point d'arrivée au sol est préchargé.
            if (s.mode == CruiseShip.Mode.CRUISE && s.crewed) {
                // A blocked terminal voids the entry: held puts the ship back in CRUISE and pushes
                // it outside that planet's entry radius, so it does not retry at once.
                PlanetDef p = s.atmosphere();
                if (p != null && held(level, s, p, crew)) {
                    p = null; // terminal bloqué : pas d'entrée atmosphérique ce tick
                }
                if (p != null) {
                    s.mode = CruiseShip.Mode.ENTRY;
                    // ENTRY lasts TAKEOFF_TICKS; the landing point is computed from the ship's
                    // direction from the planet centre and preloaded in the planet's dimension
                    // during that time.
                    s.timer = TAKEOFF_TICKS;
                    s.entryPlanet = p.id();
                    double[] xz = p.surfaceFromDirection(s.position().subtract(p.spacePos()),
                            Config.SURFACE_SCALE.get());
                    Preload.around(server.getLevel(p.dimension()), xz[0], xz[1], s);
                    FlightFxPayload fx = new FlightFxPayload("entry", TAKEOFF_TICKS);
                    for (ServerPlayer c : crew) {
                        PacketDistributor.sendToPlayer(c, fx);
                        c.displayClientMessage(Component.translatable("message.dratalio.flight.entry", p.displayName())
                                .withStyle(ChatFormatting.GOLD), true);
                    }
                }
            }
            // The switch sees any mode change made above in this same tick.
            switch (s.mode) {
                case ENTRY -> {
                    // ENTRY finishes once the timer has run out, the chunks are ready and the
                    // terminal is not blocked; a block pushes the ship out of the entry planet's
                    // radius.
                    if (s.timer <= 0 && ready(level, s)
                            && !held(level, s, Planets.byId(s.entryPlanet).orElse(null), crew)) {
                        // Vol atmosphérique si activé, sinon atterrissage direct.
                        if (!Config.ATMO_ON_ENTRY.get() || !enterAtmosphere(server, level, s, crew)) {
                            beginLanding(server, level, s, crew);
                        }
                    }
                }
                case LANDING -> {
                    if (s.timer <= 0 && ready(level, s)) {
                        finishLanding(server, level, s);
                    }
                }
                case ALIGN -> {
                    // Both conditions are required: the ship must be aligned and within 1.5 of the
                    // drop target before the DROP_TICKS countdown starts.
                    if (s.aligned() && s.dropDistance() < 1.5) {
                        s.mode = CruiseShip.Mode.DROPPING;
                        s.timer = CruiseShip.DROP_TICKS;
                        FlightFxPayload fx = new FlightFxPayload("drop", CruiseShip.DROP_TICKS);
                        for (ServerPlayer c : crew) {
                            PacketDistributor.sendToPlayer(c, fx);
                        }
                    }
                }
                case DROPPING -> {
                    // A blocked terminal here passes a null planet, so held returns the ship to
                    // CRUISE without pushing it anywhere.
                    if (s.timer <= 0 && ready(level, s) && !held(level, s, null, crew)) {
                        finishDropOut(server, level, s);
                    }
                }
                default -> {
                }
            }
            // A ship that left cruise during this step is no longer in data.ships, so the radar
            // forgets its slot instead of ticking it.
            if (data.ships.contains(s)) {
                AsteroidRadar.tick(level, s, crew);
            } else {
                AsteroidRadar.forget(s.slot); // vaisseau sorti de croisière : le radar l'oublie
            }
            if (data.ships.contains(s)) {
                // Crew members of a ship still cruising get its state every tick; ships that left
                // cruise already sent a "gone" broadcast.
                FlightStatePayload state = FlightStatePayload.of(s, false, (int) tick);
                for (ServerPlayer c : crew) {
                    PacketDistributor.sendToPlayer(c, state);
                }
            }
        }
        // Cruise positions change every tick without marking data dirty, so a dirty mark every 100
        // ticks gets them saved regularly.
        if (tick % 100 == 0) {
            data.setDirty();
        }
    }

    /** Le compte est bon pour manœuvrer : les chunks du vaisseau sont chargés OU l'attente a expiré. */
    private static boolean ready(ServerLevel level, CruiseShip s) {
        // The hold is renewed on every call; when the chunks are ready the wait counter resets and
        // the manoeuvre may proceed.
        ShipMover.hold(level, s.anchor, s.boundsMin, s.boundsMax, s.slot);
        if (ShipMover.ready(level, s.anchor.offset(s.boundsMin), s.anchor.offset(s.boundsMax))) {
            s.waited = 0;
            return true;
        }
        // waited counts consecutive calls that found the chunks not ready; on the 200th the
        // manoeuvre is forced with a warning, which is ten seconds when called once per tick.
        s.waited++;
        if (s.waited < 200) {
            return false;
        }
        Dratalio.LOGGER.warn("Dratalio : chunks du vaisseau de la case {} toujours pas charges, manoeuvre forcee",
                s.slot);
        s.waited = 0;
        return true;
    }

    /**
     * Un terminal bloqué ne manœuvre pas : le vaisseau retourne en CRUISE et l'équipage reçoit la
     * raison. {@code planet} repousse la croisière hors du rayon d'entrée de cette planète.
     */
    private static boolean held(ServerLevel level, CruiseShip s, PlanetDef planet,
                                List<ServerPlayer> crew) {
        // A missing or foreign block entity at the anchor does not hold the ship; the orphan check
        // in stepShips deals with that case.
        if (!(level.getBlockEntity(s.anchor) instanceof JumpTerminalBlockEntity t)) {
            return false;
        }
        String why = ShipPlan.blocker(level, s.anchor, t, true);
        if (why == null) {
            return false;
        }
        // A block cancels the manoeuvre: the mode returns to CRUISE, the timer is cleared, and
        // every crew member sees the blocker's message.
        s.mode = CruiseShip.Mode.CRUISE;
        s.timer = 0;
        if (planet != null) {
            pushOut(s, planet);
        }
        CruiseData.get(level.getServer()).setDirty();
        for (ServerPlayer p : crew) {
            fail(p, why);
        }
        return true;
    }

    /** Repousse la position de croisière hors du rayon d'entrée : le vaisseau garde son cap. */
    private static void pushOut(CruiseShip s, PlanetDef planet) {
        // The ship is moved along its current direction from the planet centre to 400 beyond the
        // entry radius; with the planet at the origin, an entry radius of 1000 and the ship at
        // (300, 400, 0), the direction is (0.6, 0.8, 0) and the new position is (840, 1120, 0).
        Vector3d out = new Vector3d(s.pos.x - planet.spacePos().x, s.pos.y - planet.spacePos().y,
                s.pos.z - planet.spacePos().z).normalize().mul(planet.entryRadius() + 400.0);
        s.pos.set(planet.spacePos().x + out.x, planet.spacePos().y + out.y, planet.spacePos().z + out.z);
    }

    /** Rescanne la coque et met à jour ses bornes si le scan est valide. */
    private static Ship rescan(ServerLevel level, CruiseShip s) {
        // The bounds are only updated when the scan is valid; the scan is returned either way, so
        // callers must still check ok().
        Ship ship = Ship.scanFull(level, s.anchor);
        if (ship.ok()) {
            s.boundsMin = ship.min().subtract(s.anchor);
            s.boundsMax = ship.max().subtract(s.anchor);
        }
        return ship;
    }

    /**
     * Crew means every living, non-spectating player of the level whose x falls in the ship's
     * slot; y and z are not checked.
     */
    private static List<ServerPlayer> crewOf(ServerLevel level, CruiseShip s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isSpectator() && Cruise.slotAt(p.getX()) == s.slot) {
                out.add(p);
            }
        }
        return out;
    }

    private static void broadcast(ServerLevel level, CruiseShip s, boolean gone) {
        // The payload carries the gone flag: true when the ship leaves this level or cruise, false
        // when it appears.
        FlightStatePayload state = FlightStatePayload.of(s, gone, level.getServer().getTickCount());
        for (ServerPlayer p : crewOf(level, s)) {
            PacketDistributor.sendToPlayer(p, state);
        }
    }

    /** Fin du décollage depuis l'espace : le vaisseau passe en croisière dans une case libre. */
    private static void engage(MinecraftServer server, Engage e) {
        // A missing level, a level that is not a system's space, or a missing terminal ends the
        // Engage silently; the pilot may be null if they logged out meanwhile.
        ServerLevel level = server.getLevel(e.dim);
        ServerPlayer pilot = server.getPlayerList().getPlayer(e.pilot);
        StarSystemDef sys = level == null ? null : Planets.systemBySpace(level.dimension());
        if (sys == null || !(level.getBlockEntity(e.terminal) instanceof JumpTerminalBlockEntity terminal)) {
            return;
        }
        Ship ship = Ship.scanFull(level, e.terminal);
        JumpDrive.note(terminal, ship);
        if (!ship.ok()) {
            if (pilot != null) {
                pilot.displayClientMessage(ship.tooBig(true), true);
            }
            return;
        }
        CruiseData data = CruiseData.get(server);
        int slot = data.freeSlot();
        // Unlike liftOff, the slot is in the same space level the ship already sits in.
        BlockPos off = ShipMover.findOffset(ship, e.terminal, level, new BlockPos(Cruise.slotX(slot), Cruise.SLOT_Y, 0));
        if (off == null) {
            if (pilot != null) {
                fail(pilot, "message.dratalio.terminal.no_room");
            }
            return;
        }
        // The cruise position starts at the terminal's block centre with an identity rotation.
        CruiseShip s = newShip(slot, sys, level, e.terminal, ship, off);
        Vec3 c = Vec3.atCenterOf(e.terminal);
        s.pos.set(c.x, c.y, c.z);
        s.rot.identity();
        List<ServerPlayer> crew = JumpDrive.crew(level, e.terminal, ship, pilot);
        // The boost effect is placed at the hull's current centre, before carry moves it into the
        // slot.
        ShipSight.fx(level, "boost", ship.bounds().getCenter(), ShipSight.size(ship.min(), ship.max()),
                ShipSight.forward(s), crew); // flamme du départ, à l'endroit d'où il décolle
        carry(ship, level, level, off, crew, ShipMover.ASTEROID_ONLY, false);
        data.ships.add(s);
        data.setDirty();
        // The terminal is looked up at the new anchor, since the move has already taken place.
        if (level.getBlockEntity(s.anchor) instanceof JumpTerminalBlockEntity moved) {
            moved.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        }
        broadcast(level, s, false);
        // These two messages go to chat rather than the action bar.
        for (ServerPlayer p : crew) {
            p.displayClientMessage(Component.translatable("message.dratalio.flight.cruise", sys.displayName())
                    .withStyle(ChatFormatting.AQUA), false);
            p.displayClientMessage(Component.translatable("message.dratalio.flight.hint")
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    /** La descente est finie : le vaisseau se parque près de sa position de croisière. */
    private static void finishDropOut(MinecraftServer server, ServerLevel level, CruiseShip s) {
        // The hull is rescanned and parked near the block containing the cruise position; with no
        // room the ship goes back to CRUISE and stays in data.ships.
        StarSystemDef sys = s.systemDef();
        Ship ship = rescan(level, s);
        BlockPos off = ship.ok()
                ? ShipMover.findParking(ship, s.anchor, level, BlockPos.containing(s.pos.x, s.pos.y, s.pos.z)) : null;
        List<ServerPlayer> crew = crewOf(level, s);
        if (off == null) {
            s.mode = CruiseShip.Mode.CRUISE; // pas de place : retour en croisière
            for (ServerPlayer p : crew) {
                fail(p, "message.dratalio.terminal.no_room");
            }
            return;
        }
        // The ship leaves cruise before the move: gone broadcast, removal from data.ships and the
        // sight drop.
        broadcast(level, s, true);
        CruiseData data = CruiseData.get(server);
        data.ships.remove(s);
        data.setDirty();
        ShipSight.drop(server, s.slot);
        Vec3 heading = ShipSight.forward(s);
        // space is true, so crew members keep their offset positions and arrive through
        // SpaceTravel.arriveAt when the level is a system's space.
        carry(ship, level, level, off, crew, ShipMover.ASTEROID_ONLY, true);
        ShipMover.checkLeftovers(level, ship.min(), ship.max());
        ShipSight.fx(level, "arrive", ship.bounds().move(off.getX(), off.getY(), off.getZ()).getCenter(),
                ShipSight.size(ship.min(), ship.max()), heading, crew);
        level.playSound(null, s.anchor.offset(off), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.8f);
        for (ServerPlayer p : crew) {
            p.displayClientMessage(Component.translatable("message.dratalio.flight.parked", sys.displayName())
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Casse du terminal
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Casser le terminal d'un vaisseau en croisière le fait d'abord se poser, puis détruit le
     * terminal à sa nouvelle place. Pendant une manœuvre, ou sur un vol atmosphérique, le
     * terminal est protégé.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only a player breaking a jump terminal in a server level is handled here.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getState().getBlock() instanceof JumpTerminalBlock)) {
            return;
        }
        BlockPos pos = event.getPos();
        // A terminal that is not a cruise anchor is still protected when it belongs to an
        // atmospheric flight; otherwise the break goes ahead normally.
        CruiseShip s = shipAt(level, pos);
        if (s == null) {
            // Terminal d'un vol atmosphérique : protégé.
            if (PlanetFlight.at(level, pos) != null) {
                event.setCanceled(true);
                fail(player, "message.dratalio.flight.terminal_busy");
            }
            return;
        }
        // The break is always cancelled for a cruising terminal; the block is destroyed further
        // down only after the ship has been parked.
        event.setCanceled(true);
        // During LANDING, an active jump or a queued Engage, the terminal cannot be broken.
        if (s.mode == CruiseShip.Mode.LANDING || JumpDrive.isActive(level, pos) || busy(level, pos)) {
            fail(player, "message.dratalio.flight.terminal_busy");
            return;
        }
        BlockPos moved = leave(level.getServer(), level, s, "message.dratalio.flight.terminal_broken");
        if (moved == null) {
            fail(player, "message.dratalio.flight.terminal_no_room");
            return;
        }
        // The terminal is destroyed at its parked position; it drops its item unless the player is
        // in creative mode.
        level.destroyBlock(moved, !player.getAbilities().instabuild, player);
    }

    /** Le vaisseau navigue, mais son terminal ancre n'est plus un terminal du mod. */
    private static boolean orphan(ServerLevel level, CruiseShip s) {
        // Only a loaded anchor chunk is checked, so an unloaded chunk is not taken for a missing
        // terminal; ships in LANDING are never treated as orphans.
        return s.mode != CruiseShip.Mode.LANDING && level.isLoaded(s.anchor)
                && !(level.getBlockEntity(s.anchor) instanceof JumpTerminalBlockEntity);
    }

    /** Le vaisseau sans terminal se pose ; sans place, il quitte simplement la croisière. */
    private static void rescue(MinecraftServer server, ServerLevel level, CruiseShip s) {
        Dratalio.LOGGER.warn("Dratalio : terminal du vaisseau de la case {} disparu en croisiere, sortie de croisiere",
                s.slot);
        // When leave parks the ship, its message has already been sent; otherwise the ship is only
        // taken off the cruise list and its blocks stay where they are.
        if (leave(server, level, s, "message.dratalio.flight.terminal_lost") != null) {
            return;
        }
        List<ServerPlayer> crew = crewOf(level, s);
        broadcast(level, s, true);
        CruiseData data = CruiseData.get(server);
        data.ships.remove(s);
        data.setDirty();
        ShipSight.drop(server, s.slot);
        for (ServerPlayer p : crew) {
            fail(p, "message.dratalio.flight.terminal_lost");
        }
    }

    /**
     * Sort le vaisseau de croisière et le parque près de sa position, avec l'équipage.
     *
     * @return la nouvelle position du terminal, ou {@code null} si le vaisseau est invalide ou
     *         s'il n'y a pas de place.
     */
    private static BlockPos leave(MinecraftServer server, ServerLevel level, CruiseShip s, String message) {
        // An invalid scan or a hull of fewer than two blocks is not parked, and no room near the
        // cruise position also returns null; in both cases nothing has changed.
        Ship ship = rescan(level, s);
        if (!ship.ok() || ship.size() < 2) {
            return null;
        }
        BlockPos off = ShipMover.findParking(ship, s.anchor, level, BlockPos.containing(s.pos.x, s.pos.y, s.pos.z));
        if (off == null) {
            return null;
        }
        List<ServerPlayer> crew = crewOf(level, s);
        broadcast(level, s, true);
        CruiseData data = CruiseData.get(server);
        data.ships.remove(s);
        data.setDirty();
        ShipSight.drop(server, s.slot);
        Vec3 heading = ShipSight.forward(s);
        carry(ship, level, level, off, crew, ShipMover.ASTEROID_ONLY, true);
        ShipMover.checkLeftovers(level, ship.min(), ship.max());
        ShipSight.fx(level, "arrive", ship.bounds().move(off.getX(), off.getY(), off.getZ()).getCenter(),
                ShipSight.size(ship.min(), ship.max()), heading, crew);
        // The returned position is the anchor shifted by the parking offset, where the terminal
        // now stands.
        BlockPos moved = s.anchor.offset(off);
        level.playSound(null, moved, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.8f);
        for (ServerPlayer p : crew) {
            p.displayClientMessage(Component.translatable(message).withStyle(ChatFormatting.GOLD), true);
        }
        return moved;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Retour au sol et entrée atmosphérique
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Début de l'atterrissage : l'équipage est transporté au sol, sous le point d'entrée, et le
     * vaisseau y est déposé à la fin du compte ({@link #finishLanding}).
     */
    private static void beginLanding(MinecraftServer server, ServerLevel level, CruiseShip s, List<ServerPlayer> crew) {
        // The crew is teleported to the ground now; the blocks only move in finishLanding when the
        // LANDING timer has run out.
        PlanetDef planet = Planets.byId(s.entryPlanet).orElse(null);
        ServerLevel ground = planet == null ? null : server.getLevel(planet.dimension());
        Ship ship = rescan(level, s);
        BlockPos off = null;
        if (ground != null && ship.ok()) {
            // Le point d'atterrissage suit la direction du vaisseau depuis le centre de la planète.
            double[] xz = planet.surfaceFromDirection(s.position().subtract(planet.spacePos()),
                    Config.SURFACE_SCALE.get());
            // The surface coordinates are floored to block columns before a landing spot is
            // searched in the planet's dimension.
            off = ShipMover.findLanding(ship, s.anchor, ground, (int) Math.floor(xz[0]), (int) Math.floor(xz[1]));
        }
        // A missing planet, an unloaded ground level, an invalid scan or no room all return the
        // ship to CRUISE and push it out of the atmosphere when the planet is known.
        if (off == null) {
            // Pas de place au sol : retour en croisière hors de l'atmosphère.
            s.mode = CruiseShip.Mode.CRUISE;
            if (planet != null) {
                pushOut(s, planet);
            }
            for (ServerPlayer p : crew) {
                fail(p, "message.dratalio.flight.no_landing");
            }
            return;
        }
        // landing is where the terminal will stand on the ground after the move.
        BlockPos landing = s.anchor.offset(off);
        ShipMover.hold(level, s.anchor, s.boundsMin, s.boundsMax, s.slot);
        ShipGhostPayload ghost = ShipGhostPayload.of(ship, level, s.anchor, landing,
                TAKEOFF_TICKS, LIFT_HEIGHT, false, true);
        FlightFxPayload fx = new FlightFxPayload("landing", TAKEOFF_TICKS);
        ShipSight.fx(level, s, "dive", planet.spacePos().subtract(s.position()).normalize());
        ShipSight.drop(server, s.slot);
        broadcast(level, s, true);
        // Crew members whose shifted position falls outside the hull box, grown by two blocks, are
        // put one block above the landing terminal's centre.
        AABB box = ship.bounds().move(off.getX(), off.getY(), off.getZ()).inflate(2.0);
        Vec3 deck = Vec3.atCenterOf(landing).add(0, 1, 0);
        for (ServerPlayer c : crew) {
            if (c.isPassenger()) {
                c.stopRiding();
            }
            Vec3 at = c.position().add(off.getX(), off.getY(), off.getZ());
            freeze(c, TAKEOFF_TICKS + 4);
            SpaceTravel.transport(c, ground, box.contains(at) ? at : deck, c.getYRot(), c.getXRot());
            PacketDistributor.sendToPlayer(c, fx);
        }
        // The ghost is shown on the ground level, at the landing position, to the crew and to
        // nearby witnesses there.
        showGhost(ground, landing, ghost, crew);
        s.mode = CruiseShip.Mode.LANDING;
        s.timer = TAKEOFF_TICKS;
        // The landing dimension and offset are stored on the ship and marked dirty, so
        // finishLanding can still run after a restart.
        s.landDim = ground.dimension().location().toString();
        s.landOff = off;
        CruiseData.get(server).setDirty();
        for (ServerPlayer c : crew) {
            c.displayClientMessage(Component.translatable("message.dratalio.flight.landing", planet.displayName())
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * Sort le vaisseau de croisière et le parque près de {@code target} dans {@code to}, sans
     * équipage.
     *
     * @return le décalage appliqué, ou {@code null} si le vaisseau est invalide ou s'il n'y a pas de place.
     */
    public static BlockPos parkBeyond(MinecraftServer server, ServerLevel level, CruiseShip s,
                                      ServerLevel to, Vec3 target) {
        // Unlike leave, this parks without crew, in a possibly different level, and returns the
        // offset rather than the new terminal position.
        Ship ship = Ship.scanFull(level, s.anchor);
        if (!ship.ok()) {
            return null;
        }
        BlockPos off = ShipMover.findParking(ship, s.anchor, to, BlockPos.containing(target));
        if (off == null) {
            return null;
        }
        broadcast(level, s, true);
        CruiseData data = CruiseData.get(server);
        data.ships.remove(s);
        data.setDirty();
        ShipSight.drop(server, s.slot);
        AsteroidRadar.forget(s.slot);
        // An empty crew list is passed, so only blocks move.
        ShipMover.move(ship, level, to, off, List.of(), ShipMover.ASTEROID_ONLY);
        ShipMover.checkLeftovers(level, ship.min(), ship.max());
        BlockPos moved = s.anchor.offset(off);
        ShipLife.refresh(to, moved);
        if (to.getBlockEntity(moved) instanceof JumpTerminalBlockEntity t) {
            t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        }
        return off;
    }

    /**
     * L'entrée atmosphérique : le vaisseau quitte la croisière et passe en vol atmosphérique.
     *
     * @return {@code false} si le vol atmosphérique n'a pas pris (planète absente, vaisseau sans
     *         générateur) : l'atterrissage direct prend alors le relais.
     */
    private static boolean enterAtmosphere(MinecraftServer server, ServerLevel level, CruiseShip s,
                                           List<ServerPlayer> crew) {
        // A missing planet or unloaded planet dimension returns false before any side effect, so
        // beginLanding runs with the ship untouched.
        PlanetDef planet = Planets.byId(s.entryPlanet).orElse(null);
        if (planet == null || server.getLevel(planet.dimension()) == null) {
            return false;
        }
        // Sans générateur, pas de vol atmosphérique.
        if (!PlanetFlight.powered(level, rescan(level, s))) {
            for (ServerPlayer c : crew) {
                c.displayClientMessage(Component.translatable("message.dratalio.atmo.no_generator_entry")
                        .withStyle(ChatFormatting.GOLD), false);
            }
            return false;
        }
        // Effects, sight drop, gone broadcast and radar forget all happen before fromSpace; a
        // false result from it still leads to beginLanding.
        ShipSight.fx(level, s, "dive", planet.spacePos().subtract(s.position()).normalize());
        ShipSight.drop(server, s.slot);
        broadcast(level, s, true);
        AsteroidRadar.forget(s.slot);
        return PlanetFlight.fromSpace(server, level, s, crew);
    }

    /**
     * The ship is taken off the cruise list before the checks, so an unloaded ground level or an
     * invalid scan only logs a warning; an empty landDim falls back to the overworld.
     */
    private static void finishLanding(MinecraftServer server, ServerLevel level, CruiseShip s) {
        ServerLevel ground = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(s.landDim.isEmpty() ? "minecraft:overworld" : s.landDim)));
        CruiseData data = CruiseData.get(server);
        Ship ship = Ship.scanFull(level, s.anchor);
        data.ships.remove(s);
        data.setDirty();
        if (ground == null || !ship.ok()) {
            Dratalio.LOGGER.warn("Dratalio : atterrissage du vaisseau de la case {} impossible", s.slot);
            return;
        }
        // The PLANTS predicate is used here instead of ASTEROID_ONLY, and no crew is carried since
        // they landed in beginLanding.
        ShipMover.move(ship, level, ground, s.landOff, List.of(), ShipMover.PLANTS);
        ShipMover.checkLeftovers(level, ship.min(), ship.max());
        BlockPos landing = s.anchor.offset(s.landOff);
        ShipLife.refresh(ground, landing);
        if (ground.getBlockEntity(landing) instanceof JumpTerminalBlockEntity t) {
            t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        }
        ground.playSound(null, landing, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.5f, 0.6f);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Transport du vaisseau et de l'équipage
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Déplace le vaisseau et son équipage. Hors de l'espace, un passager qui n'est plus dans la
     * boîte de la coque est posé sur le pont ; dans l'espace, il garde sa position décalée.
     */
    private static void carry(Ship ship, ServerLevel from, ServerLevel to, BlockPos off, List<ServerPlayer> crew,
                              Predicate<BlockState> clearable, boolean space) {
        // Riders are dismounted first so mounts stay behind and every arrival is computed from the
        // player's own position.
        for (ServerPlayer p : crew) {
            if (p.isPassenger()) {
                p.stopRiding();
            }
        }
        // The deck spot is one block above the centre of the first scanned block, shifted by off.
        AABB box = ship.bounds().move(off.getX(), off.getY(), off.getZ()).inflate(2.0);
        List<Vec3> arrivals = new ArrayList<>();
        Vec3 deck = Vec3.atCenterOf(ship.blocks().get(0).offset(off)).add(0, 1, 0);
        for (ServerPlayer p : crew) {
            // Arrivals are computed before the move; outside space, a player whose shifted
            // position leaves the grown hull box lands on the deck.
            Vec3 at = p.position().add(off.getX(), off.getY(), off.getZ());
            arrivals.add(!space && !box.contains(at) ? deck : at);
        }
        ShipMover.move(ship, from, to, off, crew, clearable);
        ShipLife.refresh(to, ship.blocks().get(0).offset(off));
        // sys is null when the target is not a system's space level, and then players are
        // teleported with transport even when space is true.
        StarSystemDef sys = Planets.systemBySpace(to.dimension());
        for (int i = 0; i < crew.size(); i++) {
            ServerPlayer p = crew.get(i);
            Vec3 at = arrivals.get(i);
            if (space && sys != null) {
                // The last argument is true when the arrival lies outside the hull box.
                SpaceTravel.arriveAt(p, sys, at, p.getYRot(), p.getXRot(), !box.contains(at));
            } else {
                SpaceTravel.transport(p, to, at, p.getYRot(), p.getXRot());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Filet de sécurité
    // ---------------------------------------------------------------------------------------------------------------

    /** Un joueur resté dans une case de croisière sans vaisseau est ramené dans l'espace du système. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 of the player's own ticks and only inside a cruise lane.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) {
            return;
        }
        if (!Cruise.inLane(p.level().dimension(), p.getX())) {
            return;
        }
        StarSystemDef sys = Planets.systemBySpace(p.level().dimension());
        CruiseShip s = CruiseData.get(p.server).bySlot(Cruise.slotAt(p.getX()));
        // Slots are shared across systems, so a ship registered for another system counts as no
        // ship here.
        if (s != null && !s.system.equals(sys.id())) {
            // Le vaisseau de cette case appartient à un autre système : il ne compte pas ici.
            s = null;
        }
        CompoundTag data = p.getPersistentData();
        // While a ship is present, the player's position relative to the anchor centre is rotated
        // by the ship's orientation and added to its cruise position, then saved for a later
        // return.
        if (s != null) {
            // Position du joueur dans l'espace, mémorisée pour le rapatrier si le vaisseau disparaît.
            Vector3d rel = new Vector3d(p.getX() - (s.anchor.getX() + 0.5), p.getY() - (s.anchor.getY() + 0.5),
                    p.getZ() - (s.anchor.getZ() + 0.5));
            Vector3d v = s.toSpace(rel).add(s.pos);
            data.putDouble("dratalio_cruise_x", v.x);
            data.putDouble("dratalio_cruise_y", v.y);
            data.putDouble("dratalio_cruise_z", v.z);
            return;
        }
        // Plus de vaisseau : retour à la dernière position mémorisée, sinon au point d'arrivée.
        Vec3 at = data.contains("dratalio_cruise_x")
                ? new Vec3(data.getDouble("dratalio_cruise_x"), data.getDouble("dratalio_cruise_y"),
                data.getDouble("dratalio_cruise_z"))
                : SpaceTravel.arrivalPoint(sys, false);
        // Saved positions with x at or above 1.047552E6 are not used, and the arrival point is
        // taken instead.
        if (at.x >= 1.047552E6) {
            at = SpaceTravel.arrivalPoint(sys, false); // position inutilisable
        }
        p.displayClientMessage(Component.translatable("message.dratalio.flight.left_behind")
                .withStyle(ChatFormatting.RED), false);
        SpaceTravel.arriveAt(p, sys, at, p.getYRot(), p.getXRot(), true);
    }

    /** Un embarquement interrompu par une déconnexion est achevé à la connexion. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // getCompound yields an empty tag when the key is missing, so players without a pending
        // boarding stop here.
        CompoundTag b = p.getPersistentData().getCompound(BOARDING_TAG);
        if (b.isEmpty()) {
            return;
        }
        // The tag is cleared before the pending check; when a BOARDINGS entry for this player
        // exists, that entry performs the teleport.
        p.getPersistentData().remove(BOARDING_TAG);
        // Un transport encore en attente pour ce joueur s'en charge déjà.
        for (Boarding pending : BOARDINGS) {
            if (pending.player().equals(p.getUUID())) {
                return;
            }
        }
        // The dimension is parsed from the stored id; an unloaded dimension leaves the player
        // where they logged in.
        ServerLevel to = p.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(b.getString("dim"))));
        if (to != null) {
            SpaceTravel.transport(p, to, new Vec3(b.getDouble("x"), b.getDouble("y"), b.getDouble("z")),
                    p.getYRot(), p.getXRot());
        }
    }

    /**
     * Failures are shown in red on the action bar rather than in chat.
     */
    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
