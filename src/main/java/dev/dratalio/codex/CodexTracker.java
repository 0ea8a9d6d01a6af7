/*
 * Decides on the server which codex facts a player has earned, and pushes the full set to their
 * client. Login, a once-per-second tick check and dimension changes all run discover. It adds keys
 * for the current system, planet, hazards, nearby obelisk, cavern biome, nearby mod mobs and
 * tracked inventory items. A sync follows only when something changed, except at login, where it
 * always runs with initial set. The first login also marks the starter codex as given and, if the
 * config allows, hands it over.
 */
package dev.dratalio.codex;

import dev.dratalio.Config;
import dev.dratalio.gameplay.Hazard;
import dev.dratalio.item.DratalioItems;
import dev.dratalio.relic.Obelisks;
import dev.dratalio.space.ObeliskDef;
import dev.dratalio.space.PlanetDef;
import dev.dratalio.space.Planets;
import dev.dratalio.space.StarSystemDef;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Watches the player and records discoveries (authoritative, server-side) — includes
 *  the one-time codex hand-over on first login. */
@EventBusSubscriber(modid = "dratalio")
public final class CodexTracker {

    private CodexTracker() {}

    public static CodexData data(ServerPlayer player) {
        return player.getData(Codex.DATA);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the authoritative data, so client-side events are
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CodexData data = data(p);
        if (!data.bookGiven()) {
            // The flag is set even when the config disables the gift, so enabling it later gives
            // nothing to players who have already joined.
            data.setBookGiven(true);
            if (Config.CODEX_ON_FIRST_JOIN.get()) {
                ItemStack book = new ItemStack(DratalioItems.CODEX.get());
                // When the inventory is full, add returns false and the book is dropped at the
                // player instead.
                if (!p.getInventory().add(book)) p.drop(book, false);
            }
        }
        discover(p);
        // Sent here even if nothing changed, so the client starts with the full set.
        sync(p, true);
    }

    /** Checks once a second rather than every tick. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Passes only on tick 7 of every 20; for example, tickCount 27 passes but 28 does not.
        if (p.tickCount % 20 != 7) return;
        if (discover(p)) sync(p, false);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && discover(p)) sync(p, false);
    }

    /** Records what is true of the player's surroundings. @return if anything was newly
     *  learned. Fact keys come from {@link CodexEntries}. */
    public static boolean discover(ServerPlayer p) {
        CodexData data = data(p);
        boolean changed = false;
        var dim = p.level().dimension();

        // Space and the System.
        StarSystemDef space = Planets.systemBySpace(dim);
        if (space != null) {
            changed |= data.add("space");
            changed |= data.add(CodexEntries.system(space.id()));
        }
        // The planet and the system it belongs to.
        PlanetDef planet = Planets.byDimension(dim).orElse(null);
        if (planet != null) {
            changed |= data.add(CodexEntries.planet(planet.id()));
            // Also adds the owning system's key, so being on a planet reveals its system too.
            changed |= data.add(CodexEntries.system(Planets.SYSTEMS.get(planet.system()).id()));
        }
        // Hazards of this dimension.
        for (Hazard h : Hazard.of(dim)) changed |= data.add(CodexEntries.hazard(h.id));
        // The obelisk, within 64 blocks horizontally.
        ObeliskDef obelisk = Planets.obeliskIn(dim);
        if (obelisk != null) {
            // Offsets by 0.5 to measure from the block centre and compares squared distances, so
            // no square root is needed; height is ignored.
            double dx = p.getX() - obelisk.x() - 0.5;
            double dz = p.getZ() - obelisk.z() - 0.5;
            if (dx * dx + dz * dz < Obelisks.SPOT_DISTANCE * Obelisks.SPOT_DISTANCE) {
                changed |= data.add(Obelisks.obeliskFact(obelisk.planet()));
            }
        }
        // Caverns (the current biome, read at the player).
        if (planet != null) {
            var biome = p.level().getBiome(p.blockPosition()).unwrapKey().orElse(null);
            // Only biomes in the mod's namespace whose path ends in "_caverns" count, and only
            // while on a planet.
            if (biome != null && biome.location().getNamespace().equals("dratalio")
                    && biome.location().getPath().endsWith("_caverns")) {
                changed |= data.add("cavern");
            }
        }
        // Dratalio mobs nearby.
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(24, 48, 24),
                e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                        .getNamespace().equals("dratalio"))) {
            // Searches a box grown 24 blocks horizontally and 48 vertically on each side of the
            // player; the key uses the entity type's path without its namespace.
            changed |= data.add(CodexEntries.mob(BuiltInRegistries
                    .ENTITY_TYPE.getKey(m.getType()).getPath()));
        }
        // Tracked items anywhere in the inventory.
        Set<String> tracked = CodexEntries.trackedItems();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
                // Tracked ids are full namespaced strings such as "dratalio:x".
                if (tracked.contains(id)) changed |= data.add(CodexEntries.item(id));
            }
        }
        // Each |= keeps the result true once any add has reported a new key.
        return changed;
    }

    public static void sync(ServerPlayer p, boolean initial) {
        // Sends a copy of the entire set every time, not only the newly added keys.
        PacketDistributor.sendToPlayer(p, new CodexSyncPayload(List.copyOf(data(p).facts()), initial));
    }
}
