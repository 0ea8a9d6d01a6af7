/*
 * Registers client-side colour handlers on the mod event bus so that four ingot items each get one
 * fixed tint. Only tint layer 0 is coloured; every other layer returns -1, which leaves it
 * uncoloured.
 */
package dev.dratalio.client;

import dev.dratalio.item.DratalioItems;

import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/**
 * Tints the generic Dratalio ingots to their metal's colour at runtime. Only layer 0 is
 * tinted; other layers are left untouched.
 */
@EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class IngotTints {

    private IngotTints() {}

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // The tints are 0xAARRGGBB values with alpha FF, so they are fully opaque. Each handler
        // ignores the stack, so every stack of that item gets the same colour.
        event.register((stack, layer) -> layer == 0 ? 0xFFDCE4F2 : -1, DratalioItems.FERAMIUM_INGOT.get());
        event.register((stack, layer) -> layer == 0 ? 0xFFFFF0D8 : -1, DratalioItems.ORICHALCUM_INGOT.get());
        event.register((stack, layer) -> layer == 0 ? 0xFF9484D0 : -1, DratalioItems.NEUTRON_MATTER_INGOT.get());
        event.register((stack, layer) -> layer == 0 ? 0xFF9C8CE6 : -1, DratalioItems.DENSUS_INGOT.get());
    }
}
