// Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent (NeoForge 21.1):
// posted by the host on the mod bus; gives registrars for payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {}

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
