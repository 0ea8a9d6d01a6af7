package dev.dratalio.flight;

import dev.dratalio.Config;
import dev.dratalio.Dratalio;
import dev.dratalio.block.JumpTerminalBlock;
import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.jump.JumpDrive;
import dev.dratalio.jump.Ship;
import dev.dratalio.jump.ShipLife;
import dev.dratalio.jump.ShipMover;
import dev.dratalio.jump.Shuttle;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.SpaceTravel;
import dev.dratalio.space.StarSystemDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The atmosphere half of starship flight: lifting a hull off a planet
 * into the sky, flying it there, and landing it back on the surface or
 * handing it off to orbit.
 *
 * The hull's blocks stay parked in the system's space lane while the
 * ship flies; the crew stays in the planet's dimension and is moved,
 * in the ship's local frame, wherever the ship's pose puts them.
 * Nearby players see the hull as a ghost model.
 *
 * The crew flies without a mount: flight abilities keep them aloft and
 * an invisibility effect hides them while aboard.
 */
@EventBusSubscriber(modid = "dratalio")
public final class PlanetFlight {
    /**
     * Height above the planet's build limit where the hull hands off
     * to orbit.
     */
    public static final int CEILING = 180;

    /** Ghost-model sight radius (world blocks). */
    private static final double SIGHT = 384.0;

    /** Clients with an atmo ship's model, per slot (ticker state). */
    private static final Map<Integer, Set<UUID>> WATCHERS = new HashMap<>();
    /** Cached ghost model by slot. */
    private static final Map<Integer, ShipModelPayload> MODELS = new HashMap<>();

    /** Persistent-data tag: this player's flight was granted by us. */
    private static final String FLYING_TAG = "dratalio_atmo_flying";
    /** Crew currently made invisible by hold(). */
    private static final Set<UUID> HELD = new HashSet<>();

    private PlanetFlight() {}

    /** The atmo ship this player is crewing, if any. */
    public static AtmoShip shipOf(ServerPlayer p) {
        for (AtmoShip a : CruiseData.get(p.server).atmo) {
            if (a.crew.containsKey(p.getUUID())) return a;
        }
        return null;
    }

    /** Is this crewing player currently in the ship's own dimension? */
    public static boolean aboard(ServerPlayer p) {
        AtmoShip a = shipOf(p);
        return a != null
                && p.level().dimension().location().toString().equals(a.dim);
    }

    /** The atmo ship registered at this terminal anchor in the lane, or null. */
    public static AtmoShip at(Level level, BlockPos anchor) {
        // Only anchors inside the cruise lane can belong to an atmo ship.
        if (level.getServer() == null
                || !Cruise.inLane(level.dimension(), anchor.getX())) return null;
        AtmoShip a = CruiseData.get(level.getServer())
                .atmoBySlot(Cruise.slotAt(anchor.getX()));
        // A slot can be reused, so the anchor must match exactly. A different ship in the same
        // slot returns null.
        return a != null && a.anchor.equals(anchor) ? a : null;
    }

    private static ResourceKey<Level> key(String dim) {
        // An empty dimension string means the overworld.
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(
                dim.isEmpty() ? "minecraft:overworld" : dim));
    }

    private static ServerLevel laneLevel(MinecraftServer server, AtmoShip a) {
        return Planets.systemById(a.system)
                .map(s -> server.getLevel(s.spaceDimension())).orElse(null);
    }

    /** A gravitic generator is part of the hull: no lift without it. */
    public static boolean powered(ServerLevel level, Ship ship) {
        Block generator = DratalioBlocks.GRAVITIC_GENERATOR.get();
        for (BlockPos b : ship.blocks()) {
            if (level.getBlockState(b).is(generator)) return true;
        }
        return false;
    }

    /**
     * Lifts the terminal's ship off the planet's surface into the sky.
     * Works from a planet's dimension only, with a generator aboard.
     */
    public static void start(ServerPlayer player, ServerLevel level,
                             BlockPos pos, JumpTerminalBlockEntity terminal) {
        Optional<PlanetDef> onPlanet = Planets.byDimension(level.dimension());
        if (onPlanet.isEmpty()) { fail(player, "message.dratalio.atmo.not_planet"); return; }
        PlanetDef planet = onPlanet.get();
        // A terminal already flying or jumping is ignored without a message.
        if (ShipFlight.busy(level, pos) || JumpDrive.isActive(level, pos)) return;

        StarSystemDef sys = Planets.SYSTEMS.get(planet.system());
        ServerLevel lane = level.getServer().getLevel(sys.spaceDimension());
        Ship ship = Ship.scanFull(level, pos);
        JumpDrive.note(terminal, ship);
        if (!ship.ok()) { player.displayClientMessage(ship.tooBig(true), true); return; }
        if (!powered(level, ship)) {
            fail(player, "message.dratalio.atmo.no_generator"); return;
        }
        if (lane == null) { fail(player, "message.dratalio.flight.no_dimension"); return; }

        // Room in the system's lane for the hull while it flies.
        CruiseData data = CruiseData.get(level.getServer());
        // The lane is searched from the free slot's x with a y of 64. The anchor is the terminal's
        // position shifted by the offset found.
        int slot = data.freeSlot();
        BlockPos off = ShipMover.findOffset(ship, pos, lane,
                new BlockPos(Cruise.slotX(slot), Cruise.SLOT_Y, 0));
        if (off == null) { fail(player, "message.dratalio.terminal.no_room"); return; }

        // Bow = terminal facing turned 180 deg.
        BlockState state = level.getBlockState(pos);
        Direction facing = state.hasProperty(JumpTerminalBlock.FACING)
                ? state.getValue(JumpTerminalBlock.FACING) : Direction.SOUTH;

        AtmoShip a = new AtmoShip(slot, sys.id(), planet.id(),
                level.dimension().location().toString(), pos.offset(off),
                facing.getOpposite());
        // Bounds are stored relative to the terminal, so they stay valid for the moved anchor
        // pos.offset(off).
        a.boundsMin = ship.min().subtract(pos);
        a.shuttle = Shuttle.is(state);
        a.boundsMax = ship.max().subtract(pos);
        a.pos.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        a.helm = player.getUUID();

        // Crew in local offsets by their position BEFORE the takeoff
        // move; the move then carries whatever was standing on the hull.
        List<ServerPlayer> crew = JumpDrive.crew(level, pos, ship, player);
        for (ServerPlayer c : crew) {
            if (c.isPassenger()) c.stopRiding();
            a.crew.put(c.getUUID(), new Vector3d(
                    c.getX() - a.pos.x, c.getY() - a.pos.y, c.getZ() - a.pos.z));
        }
        // The takeoff move carries the crew along with the hull. Their stored offsets were taken
        // before the move, so they still describe the planet-side layout.
        ShipMover.move(ship, level, lane, off, crew, ShipMover.ASTEROID_ONLY);
        ShipLife.refresh(lane, a.anchor);
        // The hull is held in the lane and its model cached before the ship is listed, so the
        // first tick already has a model to send.
        ShipMover.hold(lane, a.anchor, a.boundsMin, a.boundsMax, a.slot);
        MODELS.put(slot, model(lane, a));

        data.atmo.add(a);
        data.setDirty();

        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5F, 0.9F);
        ShipSight.fx(level, "liftoff", Vec3.atCenterOf(pos), ShipSight.size(ship.min(), ship.max()), new Vec3(0, 1, 0), List.of());
        for (ServerPlayer c : crew) {
            hold(c, a, level);
            c.displayClientMessage(Component.translatable("message.dratalio.atmo.start",
                    planet.displayName()).withStyle(ChatFormatting.AQUA), false);
        }
    }

    /**
     * A cruise ship entering a planet's atmosphere becomes an atmo ship
     * above the surface point beneath it, and its crew is transported
     * to the planet with it. Returns false if the planet's dimension
     * is unavailable.
     *
     * Called from the cruise tick with the crew loaded in space.
     */
    static boolean fromSpace(MinecraftServer server, ServerLevel space,
                             CruiseShip s, List<ServerPlayer> crew) {
        Optional<PlanetDef> onPlanet = Planets.byId(s.entryPlanet);
        ServerLevel ground = onPlanet
                .map(p -> server.getLevel(p.dimension())).orElse(null);
        if (onPlanet.isEmpty() || ground == null) return false;
        PlanetDef planet = onPlanet.get();
        // Surface point under the ship's direction from the planet.
        double[] xz = planet.surfaceFromDirection(
                s.position().subtract(planet.spacePos()),
                Config.SURFACE_SCALE.get());

        AtmoShip a = new AtmoShip(s.slot, s.system, planet.id(),
                ground.dimension().location().toString(), s.anchor,
                s.forward);
        a.boundsMin = s.boundsMin;
        a.shuttle = s.shuttle;
        a.boundsMax = s.boundsMax;
        // Enter above the build limit, descending.
        a.pos.set(Math.floor(xz[0]) + 0.5,
                ground.getMaxBuildHeight() + 30.5 - s.boundsMin.getY(),
                Math.floor(xz[1]) + 0.5);
        // A negative climb makes the ship start its descent as soon as it enters.
        a.climb = -8.0;
        a.helm = s.lastPilot;
        for (ServerPlayer c : crew) {
            if (c.isPassenger()) c.stopRiding();
            // Crew in local offsets from the anchor, so they keep their
            // place in the hull.
            a.crew.put(c.getUUID(), new Vector3d(
                    c.getX() - (s.anchor.getX() + 0.5),
                    c.getY() - (s.anchor.getY() + 0.5),
                    c.getZ() - (s.anchor.getZ() + 0.5)));
        }

        CruiseData data = CruiseData.get(server);
        // The cruise entry is removed, but the hull blocks stay at the same lane anchor, now held
        // and modelled as an atmo ship.
        data.ships.remove(s);
        ShipMover.hold(space, a.anchor, a.boundsMin, a.boundsMax, a.slot);
        MODELS.put(a.slot, model(space, a));
        data.atmo.add(a);
        data.setDirty();

        FlightFxPayload fx = new FlightFxPayload("landing", 40);
        for (ServerPlayer c : crew) {
            Vector3d at = a.toWorld(a.crew.get(c.getUUID()));
            SpaceTravel.transport(c, ground, new Vec3(at.x, at.y, at.z),
                    c.getYRot(), c.getXRot());
            hold(c, a, ground);
            PacketDistributor.sendToPlayer(c, fx);
            c.displayClientMessage(Component.translatable(
                    "message.dratalio.atmo.start",
                    planet.displayName()).withStyle(ChatFormatting.AQUA), false);
        }
        return true;
    }

    /** Mid-flight inputs from the crew. */
    public static boolean control(ServerPlayer player, FlightControlPayload c) {
        AtmoShip a = shipOf(player);
        // Input is accepted only for the terminal of the ship this player is crewing, which stops
        // stale or foreign packets.
        if (a == null || !a.anchor.equals(c.terminal())) return false;
        a.inThrottle = c.throttle();
        a.inYaw = c.yaw();
        a.inPitch = c.pitch();
        a.inRoll = c.roll();
        a.inLift = c.lift();
        // The input tick is stored, presumably for step() to tell fresh input from idle.
        a.lastInput = player.server.getTickCount();
        return true;
    }

    public static void action(ServerPlayer player, AtmoActionPayload p) {
        AtmoShip a = shipOf(player);
        // Only the "land" action is handled. Sending it again while landing cancels the landing
        // and returns to free flight.
        if (a == null || !"land".equals(p.action())) return;
        if (a.mode == AtmoShip.Mode.LANDING) {
            a.mode = AtmoShip.Mode.FLY;
            notify(player.server, a, "message.dratalio.atmo.land_cancel", ChatFormatting.GRAY);
            return;
        }
        ServerLevel ground = player.server.getLevel(key(a.dim));
        ServerLevel lane = laneLevel(player.server, a);
        if (ground == null || lane == null) return;
        // Make sure the hull's chunks are loaded before scanning it.
        loadLane(lane, a);
        Ship ship = Ship.scanFull(lane, a.anchor);
        // A hull that fails the scan gets no landing spot, so it reports no landing here.
        BlockPos off = ship.ok()
                ? ShipMover.findLanding(ship, a.anchor, ground,
                        (int) Math.floor(a.pos.x), (int) Math.floor(a.pos.z))
                : null;
        if (off == null) {
            fail(player, "message.dratalio.flight.no_landing_here");
            return;
        }
        BlockPos t = a.anchor.offset(off);
        // The offset is kept so finishLanding moves the hull by exactly this amount, even if the
        // ship drifts before touching down.
        a.landOff = off;
        // Where the anchor ends up on the ground.
        a.landTarget.set(t.getX() + 0.5, t.getY() + 0.5, t.getZ() + 0.5);
        a.mode = AtmoShip.Mode.LANDING;
        CruiseData.get(player.server).setDirty();
        notify(player.server, a, "message.dratalio.atmo.landing", ChatFormatting.GOLD);
    }

    // --- The engine's atmo side ---

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CruiseData data = CruiseData.get(server);
        long tick = server.getTickCount();
        Set<Integer> live = new HashSet<>();
        // The list is copied because finishLanding and toSpace remove ships from data.atmo during
        // iteration.
        for (AtmoShip a : List.copyOf(data.atmo)) {
            ServerLevel ground = server.getLevel(key(a.dim));
            // A ship whose ground dimension is not loaded is skipped and is not marked live, so
            // its watchers and cached model are dropped below.
            if (ground == null) continue;
            live.add(a.slot);
            // Safety net: re-assert the hull anchor every second.
            if (tick % 20 == 0) ShipMover.hold(
                    laneLevel(server, a), a.anchor, a.boundsMin, a.boundsMax, a.slot);

            // Crew still present & alive, in their own dimension.
            List<ServerPlayer> crew = new ArrayList<>();
            // The keys are copied because entries are removed during the loop.
            for (UUID id : List.copyOf(a.crew.keySet())) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                // A dead player, or one who left the ground dimension, loses their seat, their
                // granted flight and their panel. Offline players stay in the crew map so they can
                // resume after a relog.
                if (!p.isAlive() || p.level() != ground) {
                    a.crew.remove(id);
                    release(p);
                    PacketDistributor.sendToPlayer(p,
                            AtmoCrewPayload.end(a.anchor, false));
                    continue;
                }
                crew.add(p);
            }

            boolean arrived = a.step(ground, tick, !crew.isEmpty());
            if (arrived) {
                finishLanding(server, a, ground, crew);
                // finishLanding may return early while it waits for the lane chunks; only a
                // completed landing (or a lost hull) removes the ship from the list, and in both
                // cases the rest of this tick's work for it is skipped.
                if (!data.atmo.contains(a)) continue; // landed: no longer tracked
            }
            // Climbing out: hand off to orbit.
            if (a.mode == AtmoShip.Mode.FLY
                    && a.pos.y + a.boundsMin.getY() > ground.getMaxBuildHeight() + CEILING) {
                toSpace(server, a, ground, crew);
                continue;
            }

            for (ServerPlayer p : crew) hold(p, a, ground);
            boardNearby(a, ground, crew);
            send(server, a, ground, crew, tick);
        }
        // Slots with no live ship this tick get their ghost cleared on every watching client.
        for (Integer slot : List.copyOf(WATCHERS.keySet())) {
            if (!live.contains(slot)) drop(server, slot);
        }
        // Marks the data dirty every 5 seconds while ships fly, so poses changed by step() are
        // saved.
        if (tick % 100 == 0 && !data.atmo.isEmpty()) data.setDirty();
    }

    /** Puts the crewman's flight back on, and pins them in the hull. */
    private static void hold(ServerPlayer p, AtmoShip a, ServerLevel ground) {
        Abilities ab = p.getAbilities();
        // Capability and flying are set together whenever either drifts;
        // the tag remembers that the capability was granted by us.
        if (!ab.mayfly || !ab.flying) {
            // The tag is set only when this code grants mayfly. A player who could already fly
            // (creative) never gets it, so release() leaves their ability alone.
            if (!ab.mayfly) p.getPersistentData().putBoolean(FLYING_TAG, true);
            ab.mayfly = true;
            ab.flying = true;
            p.onUpdateAbilities();
        }
        // HELD.add is true only the first time, so a new crewman is covered at once. After that,
        // renewing every 40 ticks keeps the 60-tick effect from lapsing.
        if (HELD.add(p.getUUID()) || p.tickCount % 40 == 0) {
            // Keep the crew invisible while aboard.
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                    60, 0, false, false, false));
        }
        p.fallDistance = 0;
        Vector3d local = a.crew.get(p.getUUID());
        if (local == null) return;
        Vector3d at = a.toWorld(local);
        // Crew in another dimension are not pinned here. The server tick also drops them from the
        // crew.
        if (p.level() != ground) return;
        // Only move when the player drifted from the ship's pose.
        if (p.position().distanceToSqr(at.x, at.y, at.z) > 1.0e-6) {
            p.setPos(at.x, at.y, at.z);
            ground.getChunkSource().move(p);
        }
        p.setDeltaMovement(Vec3.ZERO);
    }

    /** What hold() turned on, turned off (no-op once already free). */
    private static void release(ServerPlayer p) {
        boolean ours = p.getPersistentData().getBoolean(FLYING_TAG);
        p.getPersistentData().remove(FLYING_TAG);
        // Creative and spectator players keep flight even if the tag is set, since their game mode
        // grants it.
        if (ours && !p.isCreative() && !p.isSpectator()) {
            p.getAbilities().mayfly = false;
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        if (HELD.remove(p.getUUID())) {
            p.removeEffect(MobEffects.INVISIBILITY);
        }
        p.fallDistance = 0;
    }

    /** After a relog outside any running ship: take back the granted
     *  flight and give slow falling as a safety net. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !p.getPersistentData().getBoolean(FLYING_TAG)) return;
        // A player whose ship is still running keeps the granted flight. hold() re-pins them on
        // the next tick.
        if (shipOf(p) != null) return; // still crewing a running ship
        release(p);
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                400, 0, false, false, true));
    }

    /** Sweeps passengers embarking from the planet's surface. */
    private static void boardNearby(AtmoShip a, ServerLevel ground, List<ServerPlayer> crew) {
        // Boarding is allowed only in free flight and at a speed of 3 or less.
        if (a.mode != AtmoShip.Mode.FLY || Math.abs(a.speed) > 3) return;
        // If every player in the dimension is already crew, nobody is left to board.
        if (ground.players().size() <= crew.size()) return; // nobody loose
        // Box in the hull's local frame, with some slack.
        AABB box = new AABB(
                a.boundsMin.getX() - 0.5, a.boundsMin.getY() - 0.5, a.boundsMin.getZ() - 0.5,
                a.boundsMax.getX() + 0.5, a.boundsMax.getY() + 0.5, a.boundsMax.getZ() + 0.5)
                .inflate(0.5);
        for (ServerPlayer p : ground.players()) {
            // Players crewing any ship are skipped, so one player never sits in two crews.
            if (crew.contains(p) || !p.isAlive() || p.isSpectator() || shipOf(p) != null) continue;
            // Cheap distance cut before the local-frame test.
            if (p.position().distanceToSqr(a.pos.x, a.pos.y, a.pos.z) > 80 * 80) continue;
            Vector3d local = a.toLocal(p.getX(), p.getY(), p.getZ());
            if (!box.contains(local.x, local.y, local.z)) continue;
            join(p, a, local);
        }
    }

    public static void join(ServerPlayer p, AtmoShip a, Vector3d local) {
        ServerLevel ground = p.server.getLevel(key(a.dim));
        if (ground == null) return;
        // The offset is copied, so the ship's crew map does not share the caller's vector.
        a.crew.put(p.getUUID(), new Vector3d(local));
        Vector3d at = a.toWorld(local);
        // Players are teleported only when they are in another dimension or more than 1 block from
        // their seat.
        if (p.level() != ground || p.position().distanceToSqr(at.x, at.y, at.z) > 1.0) {
            SpaceTravel.transport(p, ground, new Vec3(at.x, at.y, at.z),
                    p.getYRot(), p.getXRot());
        }
        hold(p, a, ground);
        CruiseData.get(p.server).setDirty();
        p.displayClientMessage(Component.translatable("message.dratalio.flight.reboard")
                .withStyle(ChatFormatting.AQUA), true);
    }

    // --- Networking: the crew's instrument panel ---

    private static void send(MinecraftServer server, AtmoShip a, ServerLevel ground,
                             List<ServerPlayer> crew, long tick) {
        // The hull's ghost model reaches everyone in sight; it is sent
        // once per watcher, then only poses follow.
        Set<UUID> seen = new HashSet<>();
        ShipModelPayload model = MODELS.get(a.slot);
        if (model == null) {
            ServerLevel lane = laneLevel(server, a);
            if (lane != null) {
                model = model(lane, a);
                MODELS.put(a.slot, model);
            }
        }
        Set<UUID> watchers = WATCHERS.computeIfAbsent(a.slot, k -> new HashSet<>());
        Quaterniond q = a.rot();
        // Pose in the ground dimension's world frame.
        ShipSightPayload pose = new ShipSightPayload(a.slot, "@" + a.dim, (int) tick,
                a.pos.x, a.pos.y, a.pos.z,
                (float) q.x, (float) q.y, (float) q.z, (float) q.w,
                (float) a.vel.x, (float) a.vel.y, (float) a.vel.z, false);
        for (ServerPlayer p : ground.players()) {
            // Crew always receive poses. Others receive them only within SIGHT, compared squared
            // to avoid a square root.
            if (!crew.contains(p)
                    && p.position().distanceToSqr(a.pos.x, a.pos.y, a.pos.z) > SIGHT * SIGHT) {
                continue;
            }
            // Without a model (lane not loaded), nothing is sent to anyone. Every watcher then
            // looks unseen and is told the ghost is gone.
            if (model == null) break;
            seen.add(p.getUUID());
            // The full model goes only to new watchers. Everyone in range gets the pose every
            // tick.
            if (watchers.add(p.getUUID())) {
                PacketDistributor.sendToPlayer(p, model);
            }
            PacketDistributor.sendToPlayer(p, pose);
        }
        // Watchers out of range this tick are removed and told to drop the ghost, so they get the
        // model again if they come back.
        for (UUID id : List.copyOf(watchers)) {
            if (seen.contains(id)) continue;
            watchers.remove(id);
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) PacketDistributor.sendToPlayer(
                    p, ShipSightPayload.gone(a.slot));
        }
        String planet = Planets.byId(a.planet).map(PlanetDef::displayName).orElse(a.planet);
        for (ServerPlayer p : crew) {
            Vector3d o = a.crew.get(p.getUUID());
            boolean helm = p.getUUID().equals(a.helm);
            // Instrument panel state; the helm flag is sent only once.
            PacketDistributor.sendToPlayer(p, new AtmoCrewPayload(a.slot, a.anchor,
                    a.forward.get3DDataValue(), (float) o.x, (float) o.y, (float) o.z,
                    (float) a.throttle, a.mode.ordinal(), a.waiting, planet, helm, false,
                    a.boundsMin, a.boundsMax, (float) a.maxSpeed()));
            // Clearing the helm after its first send means the helm flag reaches exactly one
            // player, exactly once, per flight.
            if (helm) a.helm = null;
        }
    }

    private static void drop(MinecraftServer server, int slot) {
        // Both caches are cleared even if nobody was watching.
        Set<UUID> watchers = WATCHERS.remove(slot);
        MODELS.remove(slot);
        if (watchers == null) return;
        for (UUID id : watchers) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) PacketDistributor.sendToPlayer(
                    p, ShipSightPayload.gone(slot));
        }
    }

    private static ShipModelPayload model(ServerLevel lane, AtmoShip a) {
        loadLane(lane, a);
        Ship ship = Ship.scan(lane, a.anchor);
        return new ShipModelPayload(a.slot, a.boundsMin, a.boundsMax,
                ShipGhostPayload.blocks(ship, lane, a.anchor));
    }

    private static void loadLane(ServerLevel lane, AtmoShip a) {
        BlockPos lo = a.anchor.offset(a.boundsMin);
        BlockPos hi = a.anchor.offset(a.boundsMax);
        // Block to chunk coordinates use an arithmetic shift by 4, which floors correctly for
        // negative positions too.
        for (int cx = lo.getX() >> 4; cx <= hi.getX() >> 4; cx++) {
            for (int cz = lo.getZ() >> 4; cz <= hi.getZ() >> 4; cz++) {
                lane.getChunk(cx, cz);
            }
        }
    }

    // --- Landing ---

    private static void finishLanding(MinecraftServer server, AtmoShip a,
                                      ServerLevel ground, List<ServerPlayer> crew) {
        ServerLevel lane = laneLevel(server, a);
        CruiseData data = CruiseData.get(server);
        if (lane == null) return;
        // Keep the hull anchored in the lane while waiting.
        ShipMover.hold(lane, a.anchor, a.boundsMin, a.boundsMax, a.slot);
        // Wait for the hull's lane chunks to be ready; give up after
        // 200 tries and move what is loaded.
        if (!ShipMover.ready(lane, a.anchor.offset(a.boundsMin),
                a.anchor.offset(a.boundsMax)) && ++a.waited < 200) {
            return;
        }
        if (a.waited >= 200) {
            Dratalio.LOGGER.warn("Dratalio : chunks du vaisseau de la case {} "
                    + "toujours pas charges", a.slot);
        }
        // Reset before the scan, so a later landing of this slot starts a fresh wait.
        a.waited = 0;
        Ship ship = Ship.scanFull(lane, a.anchor);
        // The ship leaves the tracked list before the hull is moved. That way neither a failed
        // scan nor a completed landing leaves a stale atmo ship behind, and the next tick's sweep
        // cannot find it and hold() its crew again.
        data.atmo.remove(a);
        data.setDirty();
        drop(server, a.slot);
        // A missing hull still frees the crew, with slow falling, since no hull comes back to
        // stand on.
        if (!ship.ok()) {
            Dratalio.LOGGER.warn("Dratalio : vaisseau du vol atmospherique de la "
                    + "case {} introuvable", a.slot);
            for (ServerPlayer p : crew) {
                release(p);
                PacketDistributor.sendToPlayer(p, AtmoCrewPayload.end(a.anchor, false));
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                        400, 0, false, false, true));
            }
            return;
        }
        // The crew list is empty on purpose: the crew is repositioned by hand below from their
        // stored offsets, not carried by the move.
        ShipMover.move(ship, lane, ground, a.landOff, List.of(), ShipMover.PLANTS);
        // Check for blocks left behind in the lane.
        ShipMover.checkLeftovers(lane, ship.min(), ship.max());
        BlockPos moved = a.anchor.offset(a.landOff);
        ShipLife.refresh(ground, moved);
        // The terminal is put back to idle so it can be used again after landing.
        if (ground.getBlockEntity(moved) instanceof JumpTerminalBlockEntity t) {
            t.setPhase(JumpTerminalBlockEntity.Phase.IDLE);
        }
        ground.playSound(null, moved, SoundEvents.BEACON_DEACTIVATE,
                SoundSource.BLOCKS, 1.5F, 0.7F);
        ShipSight.fx(ground, "touchdown", Vec3.atCenterOf(moved), ShipSight.size(a.boundsMin, a.boundsMax), new Vec3(0, 1, 0), List.of());
        for (ServerPlayer p : crew) {
            Vector3d o = a.crew.get(p.getUUID());
            release(p);
            PacketDistributor.sendToPlayer(p, AtmoCrewPayload.end(a.anchor, false));
            // Offsets are relative to the anchor's block centre, so adding them to the moved
            // anchor's centre restores each crewman's spot. Players who changed dimension keep
            // their place.
            if (o != null && p.level() == ground) {
                p.setPos(moved.getX() + 0.5 + o.x, moved.getY() + 0.5 + o.y,
                        moved.getZ() + 0.5 + o.z);
                ground.getChunkSource().move(p);
            }
            p.displayClientMessage(Component.translatable("message.dratalio.atmo.landed")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    // --- Break-out to orbit ---

    /**
     * Climb out of the planet: the hull becomes a regular cruise ship
     * again, placed in orbit above the planet's current zenith, and the
     * crew is transported back aboard it in space.
     */
    private static void toSpace(MinecraftServer server, AtmoShip a,
                                ServerLevel ground, List<ServerPlayer> crew) {
        PlanetDef planet = Planets.byId(a.planet).orElse(null);
        ServerLevel lane = laneLevel(server, a);
        // Without a planet or lane the ship stays in atmo and will retry the handoff next tick.
        if (planet == null || lane == null) return;
        CruiseData data = CruiseData.get(server);
        // The slot is reused for the cruise ship, whose anchor is unchanged.
        data.atmo.remove(a);
        drop(server, a.slot);
        // The same hull is already in the lane: becoming a cruise ship
        // only redefines the flown frame.
        CruiseShip s = new CruiseShip(a.slot, a.system, a.anchor, a.forward);
        s.boundsMin = a.boundsMin;
        s.shuttle = a.shuttle;
        s.boundsMax = a.boundsMax;
        // Out to orbit on the current zenith.
        double angle = SpaceTravel.skyAngle(ground);
        Vec3 p = planet.spacePos().add(planet.zenith(angle).scale(planet.exitRadius()));
        s.pos.set(p.x, p.y, p.z);
        // Sky-to-space rotation built from the mapped axes, then applied
        // on top of the atmo rotation.
        Vec3 ex = planet.skyToSpace(new Vec3(1, 0, 0), angle);
        Vec3 ey = planet.skyToSpace(new Vec3(0, 1, 0), angle);
        Vec3 ez = planet.skyToSpace(new Vec3(0, 0, 1), angle);
        // Columns are the sky axes mapped to space, so the matrix turns sky-frame vectors into
        // space-frame ones. The ship's attitude is then preserved through the handoff.
        Quaterniond sky = new Matrix3d(ex.x, ex.y, ex.z, ey.x, ey.y, ey.z, ez.x, ez.y, ez.z)
                .getNormalizedRotation(new Quaterniond());
        // Sky is applied after the atmo rotation, so the result first rotates the hull, then maps
        // it into space.
        s.rot.set(sky.mul(a.rot())).normalize();
        data.ships.add(s);
        data.setDirty();
        // Boost effect at the hull's center in the planet's sky.
        Vector3d center = a.toWorld(new Vector3d(
                (a.boundsMin.getX() + a.boundsMax.getX()) / 2.0,
                (a.boundsMin.getY() + a.boundsMax.getY()) / 2.0,
                (a.boundsMin.getZ() + a.boundsMax.getZ()) / 2.0));
        ShipSight.fx(ground, "boost", new Vec3(center.x, center.y, center.z), ShipSight.size(a.boundsMin, a.boundsMax), new Vec3(0, 1, 0), crew);
        FlightFxPayload flash = new FlightFxPayload("engage", ShipFlight.ENGAGE_TICKS);
        for (ServerPlayer c : crew) {
            Vector3d o = a.crew.get(c.getUUID());
            release(c);
            PacketDistributor.sendToPlayer(c, AtmoCrewPayload.end(a.anchor, true));
            PacketDistributor.sendToPlayer(c, flash);
            // The same anchor-centre offsets place each crewman at their seat in the lane hull.
            Vec3 at = new Vec3(a.anchor.getX() + 0.5 + o.x, a.anchor.getY() + 0.5 + o.y,
                    a.anchor.getZ() + 0.5 + o.z);
            SpaceTravel.transport(c, lane, at, c.getYRot(), c.getXRot());
            c.displayClientMessage(Component.translatable("message.dratalio.flight.cruise",
                    Planets.SYSTEMS.get(planet.system()).displayName())
                    .withStyle(ChatFormatting.AQUA), false);
        }
        // Refresh the hull in the lane and play the arrival effect in space.
        ShipLife.refresh(lane, a.anchor);
        ShipSight.fx(lane, s, "arrive", planet.zenith(angle));
    }

    private static void notify(MinecraftServer server, AtmoShip a, String key, ChatFormatting color) {
        for (UUID id : a.crew.keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) p.displayClientMessage(Component.translatable(key).withStyle(color), true);
        }
    }

    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
    }
}
