// Stand-in for net.neoforged.neoforge.client.event.RenderHandEvent (NeoForge 21.1): posted before the first-person
// hand is drawn; cancelling skips it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
    public RenderHandEvent() {}
}
