// Stand-in for net.neoforged.neoforge.client.event.InputEvent (NeoForge 21.1): posted by Minecraft.tick() when the
// use or attack key is clicked; cancelling stops the interaction.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {}

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            // Drops button and keyMapping, which NeoForge's event keeps.
            this.hand = hand;
        }

        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }
}
