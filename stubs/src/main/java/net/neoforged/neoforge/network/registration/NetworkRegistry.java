// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge 21.1): the payload
// registrations by payload id: codec, handler, and the directions it may travel.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient,
            boolean toServer) {}

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static void register(Registration<?> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null)
            throw new IllegalStateException("Duplicate payload registration " + registration.type().id());
    }

    /** The registration of a payload id, or null. */
    public static Registration<?> get(ResourceLocation id) {
        return PAYLOADS.get(id);
    }
}
