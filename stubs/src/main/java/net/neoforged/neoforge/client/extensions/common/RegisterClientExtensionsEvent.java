// Stand-in for net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent (NeoForge 21.1): client
// extensions of items and fluid types, kept for IClientItemExtensions.of / IClientFluidTypeExtensions.of.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.fluids.FluidType;

public class RegisterClientExtensionsEvent extends Event {
    static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();
    static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPES = new HashMap<>();

    public RegisterClientExtensionsEvent() {}

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        // Registering an item twice replaces the first here; NeoForge throws on duplicates.
        for (ItemLike item : items) ITEMS.put(item.asItem(), extensions);
    }

    public void registerFluidType(IClientFluidTypeExtensions extensions, FluidType... fluidTypes) {
        for (FluidType type : fluidTypes) FLUID_TYPES.put(type, extensions);
    }
}
