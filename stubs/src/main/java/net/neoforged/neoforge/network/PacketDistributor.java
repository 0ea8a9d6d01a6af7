// Stand-in for net.neoforged.neoforge.network.PacketDistributor (NeoForge 21.1): sends payloads. Each
// payload goes through its registered StreamCodec into a real buffer and is decoded back; a payload
// to a player reaches the client handler when the client (Minecraft.getInstance()) plays as that
// player (the same UUID: a player who just respawned is still the client's; the client is synced
// first: Minecraft.sync), else it is dropped; a payload to the server reaches the
// server handler with the server player the client mirrors. Handlers run at once.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        // With no client or local player the payloads are dropped silently; NeoForge sends them
        // over the client's connection.
        if (mc == null || mc.player == null) return;
        ServerPlayer player = mc.player.mirrored();
        for (CustomPacketPayload p : all(payload, payloads)) deliver(p, false, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        for (CustomPacketPayload p : all(payload, payloads)) {
            CustomPacketPayload received = roundTrip(p, true, player.level().registryAccess());
            if (mc == null || !mc.mirrors(player)) continue;
            mc.sync();
            if (mc.player != null) handle(received, true, mc.player);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) sendToPlayer(player, payload, payloads);
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        List<CustomPacketPayload> list = new ArrayList<>();
        list.add(payload);
        list.addAll(List.of(payloads));
        return list;
    }

    private static void deliver(CustomPacketPayload payload, boolean toClient, Player receiver) {
        handle(roundTrip(payload, toClient, receiver.level().registryAccess()), toClient, receiver);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> NetworkRegistry.Registration<T> registration(T payload, boolean toClient) {
        NetworkRegistry.Registration<T> r = (NetworkRegistry.Registration<T>) NetworkRegistry.get(payload.type().id());
        if (r == null || !(toClient ? r.toClient() : r.toServer()))
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the " + (toClient ? "client" : "server"));
        return r;
    }

    /** Encodes the payload with its codec into a fresh buffer and decodes what the other side reads. */
    private static <T extends CustomPacketPayload> T roundTrip(T payload, boolean toClient, RegistryAccess access) {
        NetworkRegistry.Registration<T> r = registration(payload, toClient);
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, access);
            r.codec().encode(buf, payload);
            return r.codec().decode(buf);
        } finally {
            raw.release();
        }
    }

    private static <T extends CustomPacketPayload> void handle(T payload, boolean toClient, Player receiver) {
        registration(payload, toClient).handler().handle(payload, new IPayloadContext() {
            public Player player() {
                return receiver;
            }

            // Runs the task on the calling thread; NeoForge queues it for the main thread.
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
