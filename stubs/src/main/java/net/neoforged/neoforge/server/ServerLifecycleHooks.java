// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (NeoForge 21.1): knows the running
// server (WORLD's MinecraftServer announces itself when it starts).
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    public static void handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
