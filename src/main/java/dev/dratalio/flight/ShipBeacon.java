package dev.dratalio.flight;

import dev.dratalio.block.JumpTerminalBlockEntity;
import dev.dratalio.item.SpaceSuitItem;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A world-keyed registry of where each ship's terminal currently is — the answer
 * to "where's my ship?" even after a server restart, and the source of the
 * helmet marker.
 *
 * <p>Entries are set when a player uses a terminal and from {@link #moved}.
 */
@EventBusSubscriber(modid = "dratalio")
public final class ShipBeacon extends SavedData {

    private static final String NAME = "dratalio_ships";

    /** Where a ship currently sits: world id + terminal block position. */
    private record Spot(String dim, BlockPos pos) {}

    /**
     * Ship id to the last recorded terminal spot.
     */
    private final Map<UUID, Spot> ships = new HashMap<>();
    /** Which ship each player owns (the ship they last used a terminal on). */
    private final Map<UUID, UUID> owners = new HashMap<>();
    /** A player's recorded bed: the ship it belongs to and its offset on that ship. */
    private final Map<UUID, Bunk> bunks = new HashMap<>();

    /** A placed bed: its owning ship, and the bed's position in that ship's local frame. */
    public record Bunk(UUID ship, BlockPos offset) {}

    public static ShipBeacon get(MinecraftServer server) {
        // Stored on the overworld so one registry covers every dimension.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(ShipBeacon::new, ShipBeacon::load), NAME);
    }

    /** A player opened {@code terminal}: it lives here, and it's their ship. */
    public static void use(ServerPlayer player, ServerLevel level, BlockPos pos, JumpTerminalBlockEntity terminal) {
        ShipBeacon b = get(level.getServer());
        UUID id = terminal.shipId();
        // Dimension is kept as a string and re-parsed on read, so the spot survives restarts
        // without holding level references.
        b.ships.put(id, new Spot(level.dimension().location().toString(), pos.immutable()));
        b.owners.put(player.getUUID(), id);
        b.setDirty();
    }

    /** A ship's terminal is now at {@code pos} in {@code to}; ignored if it has no ship id. */
    public static void moved(ServerLevel to, BlockPos pos, JumpTerminalBlockEntity terminal) {
        // Uses the nullable lookup, so terminals that never got a ship id are never registered
        // here.
        UUID id = terminal.shipIdOrNull();
        if (id == null) return;
        ShipBeacon b = get(to.getServer());
        b.ships.put(id, new Spot(to.dimension().location().toString(), pos.immutable()));
        b.setDirty();
    }

    /** Re-record where a ship's terminal sits. */
    public static void locate(ServerLevel level, BlockPos pos, JumpTerminalBlockEntity terminal) {
        ShipBeacon b = get(level.getServer());
        b.ships.put(terminal.shipId(), new Spot(level.dimension().location().toString(), pos.immutable()));
        b.setDirty();
    }

    /** The recorded location of {@code ship}, or null if no terminal has ever
     *  registered it. Reads the registry without touching the ship's world. */
    public static GlobalPos where(MinecraftServer server, UUID ship) {
        Spot spot = get(server).ships.get(ship);
        return spot == null ? null
                : GlobalPos.of(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spot.dim())), spot.pos());
    }

    /** The bed recorded for a player, or null. */
    public static Bunk bunk(MinecraftServer server, UUID player) {
        return get(server).bunks.get(player);
    }

    /** Record (or, with {@code null}, clear) a player's bed. */
    public static void setBunk(MinecraftServer server, UUID player, Bunk bunk) {
        ShipBeacon b = get(server);
        // Marks dirty only on real change: a removal that found an entry, or a put whose previous
        // value differs from the new bunk.
        if (bunk == null ? b.bunks.remove(player) != null : !bunk.equals(b.bunks.put(player, bunk)))
            b.setDirty();
    }

    // ---- live marker (helmet players) --------------------------------------

    /** Players whose client currently shows a marker, so it can be cleared once
     *  the helmet is removed. */
    private static final Set<UUID> SHOWN = new HashSet<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once a second per player, at tick count 7 modulo 20, rather than every tick.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 7) return;
        boolean helmet = p.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof SpaceSuitItem;
        ShipMarkerPayload m = helmet ? marker(p) : null;
        if (m == null) {
            // The clearing packet goes out only when a marker was actually shown, so bare-headed
            // players receive nothing each second.
            if (SHOWN.remove(p.getUUID()))
                PacketDistributor.sendToPlayer(p, ShipMarkerPayload.NONE);
            return;
        }
        // Remembered so a later tick without helmet or ship knows to send NONE.
        SHOWN.add(p.getUUID());
        PacketDistributor.sendToPlayer(p, m);
    }

    /**
     * A player's own ship, projected for the helmet marker, or null if the player
     * has no recorded ship.
     */
    private static ShipMarkerPayload marker(ServerPlayer p) {
        ShipBeacon b = get(p.server);
        UUID id = b.owners.get(p.getUUID());
        Spot spot = id == null ? null : b.ships.get(id);
        if (spot == null) return null;
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spot.dim()));

        // Registered in the lane: if an atmospheric flight in that slot belongs to
        // this very terminal, report that flight instead.
        if (Cruise.inLane(dim, spot.pos().getX())) {
            // A lane slot holds at most one atmospheric flight; it counts only if its anchor is
            // this terminal's recorded position.
            AtmoShip a = CruiseData.get(p.server).atmoBySlot(Cruise.slotAt(spot.pos().getX()));
            if (a != null && a.anchor.equals(spot.pos())) {
                ResourceKey<Level> planet = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(a.dim));
                // Another world: only its name.
                if (!planet.equals(p.level().dimension()))
                    return new ShipMarkerPayload(true, false, 0, 0, 0, worldName(planet));
                return new ShipMarkerPayload(true, true, a.pos.x, a.pos.y, a.pos.z, "");
            }
        }
        // A ship in another world reports only that world's name, with zeroed coordinates.
        if (!dim.equals(p.level().dimension()))
            return new ShipMarkerPayload(true, false, 0, 0, 0, worldName(dim));
        // The terminal's block, unless the player is outside the ship's lane slot
        // and a cruise flight of this terminal is live there.
        Vec3 at = Vec3.atCenterOf(spot.pos());
        // When the player stands inside the ship's own lane slot the terminal block is shown
        // instead of the live cruise position.
        if (Cruise.inLane(dim, spot.pos().getX()) && Cruise.slotAt(p.getX()) != Cruise.slotAt(spot.pos().getX())) {
            CruiseShip s = CruiseData.get(p.server).bySlot(Cruise.slotAt(spot.pos().getX()));
            if (s != null && s.anchor.equals(spot.pos())) at = s.position();
        }
        return new ShipMarkerPayload(true, true, at.x, at.y, at.z, "");
    }

    /** A distant world's star/planet name for the marker, falling back to its id. */
    private static String worldName(ResourceKey<Level> dim) {
        // A system's space dimension takes its star system name before any planet lookup.
        StarSystemDef sys = Planets.systemBySpace(dim);
        if (sys != null) return sys.displayName();
        return Planets.byDimension(dim).map(pl -> pl.displayName()).orElse(dim.location().getPath());
    }

    /**
     * Entries missing required UUIDs are skipped rather than failing the whole load.
     */
    private static ShipBeacon load(CompoundTag tag, HolderLookup.Provider registries) {
        ShipBeacon b = new ShipBeacon();
        ListTag list = tag.getList("ships", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            if (!t.hasUUID("id")) continue;
            b.ships.put(t.getUUID("id"), new Spot(t.getString("dim"),
                    new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"))));
        }
        ListTag own = tag.getList("owners", Tag.TAG_COMPOUND);
        for (int i = 0; i < own.size(); i++) {
            CompoundTag t = own.getCompound(i);
            if (t.hasUUID("player") && t.hasUUID("ship"))
                b.owners.put(t.getUUID("player"), t.getUUID("ship"));
        }
        ListTag beds = tag.getList("bunks", Tag.TAG_COMPOUND);
        for (int i = 0; i < beds.size(); i++) {
            CompoundTag t = beds.getCompound(i);
            if (t.hasUUID("player") && t.hasUUID("ship"))
                b.bunks.put(t.getUUID("player"), new Bunk(t.getUUID("ship"),
                        new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"))));
        }
        return b;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Spot> e : ships.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", e.getKey());
            t.putString("dim", e.getValue().dim());
            t.putInt("x", e.getValue().pos().getX());
            t.putInt("y", e.getValue().pos().getY());
            t.putInt("z", e.getValue().pos().getZ());
            list.add(t);
        }
        tag.put("ships", list);
        ListTag own = new ListTag();
        for (Map.Entry<UUID, UUID> e : owners.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", e.getKey());
            t.putUUID("ship", e.getValue());
            own.add(t);
        }
        tag.put("owners", own);
        ListTag beds = new ListTag();
        for (Map.Entry<UUID, Bunk> e : bunks.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("player", e.getKey());
            t.putUUID("ship", e.getValue().ship());
            t.putInt("x", e.getValue().offset().getX());
            t.putInt("y", e.getValue().offset().getY());
            t.putInt("z", e.getValue().offset().getZ());
            beds.add(t);
        }
        tag.put("bunks", beds);
        return tag;
    }
}
