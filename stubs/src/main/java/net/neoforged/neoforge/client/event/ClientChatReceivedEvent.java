// Stand-in for net.neoforged.neoforge.client.event.ClientChatReceivedEvent (NeoForge 21.1): posted by
// Minecraft.handleSystemMessage(); cancelling keeps the message out of the chat / action bar.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    /**
     * Final, with no setter here, so listeners can't replace the message as NeoForge's setMessage
     * allows.
     */
    private final Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() { return message; }

    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        public boolean isOverlay() { return overlay; }
    }
}
