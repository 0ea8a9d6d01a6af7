// Stand-in for net.neoforged.neoforge.client.event.ClientTickEvent (NeoForge 21.1): posted by Minecraft.tick() before
// and after the client's tick work.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    public static class Pre extends ClientTickEvent {
        public Pre() {}
    }

    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
