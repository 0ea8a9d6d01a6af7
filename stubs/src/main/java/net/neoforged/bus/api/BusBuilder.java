// Stand-in for net.neoforged.bus.api.BusBuilder (NeoForge 21.1): makes an event bus.
package net.neoforged.bus.api;

import net.neoforged.bus.EventBus;

public final class BusBuilder {
    private BusBuilder() {}

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
