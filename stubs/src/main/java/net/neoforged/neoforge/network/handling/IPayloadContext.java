// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge 21.1): the receiving
// side's player (the client's local player, or the server player the client mirrors) and the work
// queue (which runs the task at once here).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
