// Stand-in for net.minecraft.network.protocol.Packet (Minecraft 1.21.1): a packet for listener T
// (here the level hands packets over directly, so nothing is declared).
package net.minecraft.network.protocol;

/**
 * Declares no type or handle here, unlike Minecraft's Packet.
 */
public interface Packet<T extends PacketListener> {
}
