// Stand-in for net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent (NeoForge 21.1): posted
// by the host on the mod bus; register puts a type's spawn rule in SpawnPlacements (the mod only
// replaces rules, so REPLACE is the one operation here).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;

public class RegisterSpawnPlacementsEvent extends Event {
    public RegisterSpawnPlacementsEvent() {}

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // The operation is ignored; NeoForge also has AND and OR.
        SpawnPlacements.register(entityType, placementType, heightmap, predicate);
    }

    public enum Operation {
        REPLACE
    }
}
