/*
 * Registers the seat entity type that chair blocks spawn for players to ride. It is held in a
 * deferred register under the dratalio namespace.
 */
package dev.dratalio.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ShipChairs {

    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "dratalio");

    /**
     * A small misc entity, 0.5 wide and 0.35 tall, tracked by clients within 10 chunks. get() only
     * resolves after register has attached ENTITIES to the mod bus and registration has run.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT =
            ENTITIES.register("seat", () -> EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.35F)
                    .clientTrackingRange(10)
                    .build("seat"));

    private ShipChairs() {
    }

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
