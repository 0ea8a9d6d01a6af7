// Stand-in for net.neoforged.fml.loading.FMLEnvironment (NeoForge 21.1): the side the game runs on;
// the host runs the client with its integrated server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {}
}
