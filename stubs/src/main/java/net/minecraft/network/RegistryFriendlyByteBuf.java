// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft 1.21.1): a FriendlyByteBuf
// that also knows the registries of its side (for payloads naming registry entries).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * No registryAccess() getter, unlike Minecraft.
     */
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }
}
