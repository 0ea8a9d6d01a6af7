// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (NeoForge 21.1): posted by the host
// on the mod bus after common setup, on the client.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {}
}
