// Stand-in for net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent (NeoForge 21.1): dimension
// effects registered here are looked up by effects id (DimensionSpecialEffects.forType).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterDimensionSpecialEffectsEvent extends Event {
    public RegisterDimensionSpecialEffectsEvent() {}

    public void register(ResourceLocation dimensionType, DimensionSpecialEffects effects) {
        DimensionSpecialEffects.register(dimensionType, effects);
    }
}
