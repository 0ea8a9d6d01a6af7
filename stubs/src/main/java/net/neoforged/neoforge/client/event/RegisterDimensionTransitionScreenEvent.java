// Stand-in for net.neoforged.neoforge.client.event.RegisterDimensionTransitionScreenEvent (NeoForge 21.1): screens
// shown while the client enters a dimension.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.DimensionTransitionScreenManager;

public class RegisterDimensionTransitionScreenEvent extends Event {
    public RegisterDimensionTransitionScreenEvent() {}

    public void registerIncomingEffect(ResourceKey<Level> dimension,
                                       DimensionTransitionScreenManager.ReceivingLevelScreenFactory screen) {
        DimensionTransitionScreenManager.registerIncoming(dimension, screen);
    }
}
