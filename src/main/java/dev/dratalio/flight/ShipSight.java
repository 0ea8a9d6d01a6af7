package dev.dratalio.flight;

import dev.dratalio.jump.Ship;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Server-side visibility of cruising ships to players outside them. Watchers and models are keyed
 * by ship slot and live in static maps, so they are lost on restart and everyone starts unsent.
 */
public final class ShipSight {

    /** Range within which a ship is shown to other players. */
    public static final double SIGHT_RANGE = 4096;
    /** Base range within which ship effects are sent. */
    public static final double FX_RANGE = 2048;

    /** How many ticks a crewed ship's model copy stays fresh. */
    private static final long MODEL_REFRESH = 1200;

    private record Model(ShipModelPayload payload, BlockPos anchor, long built) {}

    /** Slot -> watcher -> build tick of the model that watcher was sent. */
    private static final Map<Integer, Map<UUID, Long>> WATCHERS = new HashMap<>();
    private static final Map<Integer, Model> MODELS = new HashMap<>();

    private ShipSight() {}

    /** Where a player currently sees from: their own position in open
     * space, the matching space position aboard a ship in this system, or
     * null otherwise. */
    public static Vec3 viewpoint(ServerPlayer p) {
        StarSystemDef sys = Planets.systemBySpace(p.level().dimension());
        if (sys == null) return null; // not a space dimension
        if (!Cruise.inLane(p.level().dimension(), p.getX())) return p.position();
        CruiseShip v = CruiseData.get(p.server).bySlot(Cruise.slotAt(p.getX()));
        if (v != null && v.system.equals(sys.id()))
            return toSpace(v, p.position());
        return null; // no ship here, or another system's hull
    }

    /** Shipyard world position -> space space, given the current pose. */
    public static Vec3 toSpace(CruiseShip s, Vec3 world) {
        // The anchor block's center is the pose origin, so offsets are taken from anchor plus 0.5
        // before rotating and adding the ship's space position.
        Vector3d v = s.toSpace(new Vector3d(
                world.x - (s.anchor.getX() + 0.5),
                world.y - (s.anchor.getY() + 0.5),
                world.z - (s.anchor.getZ() + 0.5)))
                .add(s.pos);
        return new Vec3(v.x, v.y, v.z);
    }

    /** The ship's hull box in shipyard space. */
    public static AABB box(CruiseShip s) {
        BlockPos a = s.anchor.offset(s.boundsMin);
        BlockPos b = s.anchor.offset(s.boundsMax);
        // Bounds are inclusive block cells, so the far corner gets +1 to cover the whole last
        // block.
        return new AABB(a.getX(), a.getY(), a.getZ(),
                b.getX() + 1, b.getY() + 1, b.getZ() + 1);
    }

    /** The ship's center point in space space. */
    public static Vec3 center(CruiseShip s) {
        return toSpace(s, box(s).getCenter());
    }

    /** Bounding radius of a hull: half the box diagonal. */
    public static float size(BlockPos min, BlockPos max) {
        // The +1 counts both end cells. A 3x4x12 hull gives 0.5*sqrt(9+16+144) = 6.5.
        double dx = max.getX() - min.getX() + 1, dy = max.getY() - min.getY() + 1,
                dz = max.getZ() - min.getZ() + 1;
        return (float) (0.5 * Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    public static float size(CruiseShip s) {
        return size(s.boundsMin, s.boundsMax);
    }

    /** Space-space position -> shipyard world position, given the current
     * pose. */
    public static Vec3 toWorld(CruiseShip s, Vec3 space) {
        // The inverse of toSpace: subtract position, undo rotation, then re-add the anchor center.
        Vector3d rel = s.rot.transformInverse(new Vector3d(
                space.x - s.pos.x, space.y - s.pos.y, space.z - s.pos.z));
        return new Vec3(
                s.anchor.getX() + 0.5 + rel.x,
                s.anchor.getY() + 0.5 + rel.y,
                s.anchor.getZ() + 0.5 + rel.z);
    }

    private static boolean visible(CruiseShip s) {
        return s.mode != CruiseShip.Mode.LANDING;
    }

    /** Sends model + pose to watchers in range and sends gone to everyone
     * no longer seeing a ship. */
    static void tick(MinecraftServer server, CruiseData data, long tick) {
        Set<Integer> live = new HashSet<>();
        for (CruiseShip s : data.ships) {
            live.add(s.slot);
            Map<UUID, Long> watchers = WATCHERS.computeIfAbsent(
                    s.slot, k -> new HashMap<>());
            ServerLevel level = server.getLevel(s.systemDef().spaceDimension());
            Set<UUID> seen = new HashSet<>();
            if (level == null || !visible(s)) {
                forget(server, s.slot, watchers, seen);
                continue;
            }
            ShipSightPayload pose = null;
            for (ServerPlayer p : level.players()) {
                // The ship's own crew stands inside the hull and is never a watcher of it.
                if (!p.isAlive() || Cruise.slotAt(p.getX()) == s.slot) continue;
                Vec3 vp = viewpoint(p);
                if (vp == null || vp.distanceToSqr(s.pos.x, s.pos.y, s.pos.z)
                        > SIGHT_RANGE * SIGHT_RANGE) continue;
                Model m = model(level, s, tick);
                // A failed scan with no cached model ends the player loop, so players already
                // passed stay in seen and players not yet reached drop out of it and are sent gone
                // below.
                if (m == null) break; // no model could be built
                seen.add(p.getUUID());
                Long had = watchers.get(p.getUUID());
                // A watcher gets the model again only when the build tick differs from the one
                // they were sent, so a rebuild reaches each watcher once while the pose still goes
                // out every tick.
                if (had == null || had != m.built()) {
                    PacketDistributor.sendToPlayer(p, m.payload());
                    watchers.put(p.getUUID(), m.built());
                }
                // One pose payload is built lazily and shared by all watchers of this ship this
                // tick.
                if (pose == null) pose = ShipSightPayload.of(s, (int) tick);
                PacketDistributor.sendToPlayer(p, pose);
            }
            // Watchers not in seen this tick, out of range, dead or gone, get a gone packet and
            // are dropped.
            forget(server, s.slot, watchers, seen);
        }
        // Ships that departed forget everyone.
        for (Integer slot : List.copyOf(WATCHERS.keySet())) {
            if (!live.contains(slot)) {
                forget(server, slot, WATCHERS.get(slot), Set.of());
                WATCHERS.remove(slot);
                MODELS.remove(slot);
            }
        }
    }

    /** Sends gone to every watcher not in keep and drops them. */
    private static void forget(MinecraftServer server, int slot,
                               Map<UUID, Long> watchers, Set<UUID> keep) {
        if (watchers.isEmpty()) return;
        ShipSightPayload gone = null;
        for (UUID id : List.copyOf(watchers.keySet())) {
            if (keep.contains(id)) continue;
            watchers.remove(id);
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) continue;
            if (gone == null) gone = ShipSightPayload.gone(slot);
            PacketDistributor.sendToPlayer(p, gone);
        }
    }

    /** Every watcher of the slot gets gone, caches are dropped. */
    static void drop(MinecraftServer server, int slot) {
        Map<UUID, Long> watchers = WATCHERS.remove(slot);
        if (watchers != null) forget(server, slot, watchers, Set.of());
        MODELS.remove(slot);
    }

    /** The ship's current model, rebuilt from the shipyard when missing,
     * re-anchored, or stale. Null when there is no model and a scan fails. */
    private static Model model(ServerLevel level, CruiseShip s, long tick) {
        Model m = MODELS.get(s.slot);
        // A crewed ship's model expires after MODEL_REFRESH ticks, for example built at 1000 and
        // rebuilt after tick 2200. A moved anchor always forces a rebuild.
        boolean stale = m == null || !m.anchor().equals(s.anchor)
                || (s.crewed && tick - m.built() > MODEL_REFRESH);
        if (!stale) return m;
        // Uncrewed ships re-scan only when the anchor moves.
        if (!s.crewed && m != null && m.anchor().equals(s.anchor)) return m;
        // Load the hull's chunks before scanning.
        BlockPos a = s.anchor.offset(s.boundsMin);
        BlockPos b = s.anchor.offset(s.boundsMax);
        // Chunk coordinates come from shifting by 4. An arithmetic shift keeps negative
        // coordinates correct: -1 >> 4 is -1, not 0.
        for (int cx = a.getX() >> 4; cx <= b.getX() >> 4; cx++)
            for (int cz = a.getZ() >> 4; cz <= b.getZ() >> 4; cz++)
                level.getChunk(cx, cz);
        Ship ship = Ship.scan(level, s.anchor);
        // A failed or empty scan keeps the previous model, which may still be null.
        if (!ship.ok() || ship.size() == 0) return m;
        Model fresh = new Model(new ShipModelPayload(s.slot,
                s.boundsMin, s.boundsMax,
                ShipGhostPayload.blocks(ship, level, s.anchor)),
                s.anchor, tick);
        MODELS.put(s.slot, fresh);
        return fresh;
    }

    /** Sends an effect to every player whose viewpoint is in range, except
     * the excluded ones. The range grows with the effect's size. */
    public static void fx(ServerLevel level, String kind, Vec3 at,
                          float size, Vec3 dir,
                          Collection<? extends ServerPlayer> exclude) {
        StarSystemDef sys = Planets.systemBySpace(level.dimension());
        ShipFxPayload fx = new ShipFxPayload(kind,
                sys != null ? sys.id() : "", at.x, at.y, at.z,
                size, (float) dir.x, (float) dir.y, (float) dir.z);
        // Larger effects are seen further. A size of 16 gives 2048 + 128 = 2176 blocks.
        double range = FX_RANGE + size * 8;
        for (ServerPlayer p : level.players()) {
            if (exclude.contains(p)) continue;
            // Outside a known space system, the raw player position is used.
            Vec3 vp = sys != null ? viewpoint(p) : p.position();
            if (vp != null && vp.distanceToSqr(at) < range * range)
                PacketDistributor.sendToPlayer(p, fx);
        }
    }

    /** A ship effect at the ship's center, sent to everyone in range
     * except the ship's own crew. */
    public static void fx(ServerLevel level, CruiseShip s,
                          String kind, Vec3 dir) {
        // Players in this ship's slot are excluded so the crew does not get its own exterior
        // effect.
        List<ServerPlayer> crew = level.players().stream()
                .filter(p -> Cruise.slotAt(p.getX()) == s.slot).toList();
        fx(level, kind, center(s), size(s), dir, crew);
    }

    /** The ship's forward heading in space space. */
    public static Vec3 forward(CruiseShip s) {
        Vector3d f = s.toSpace(s.forwardBlock());
        return new Vec3(f.x, f.y, f.z);
    }
}
