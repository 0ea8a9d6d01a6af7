// Stand-in for net.minecraft.network.protocol.PacketListener (Minecraft 1.21.1): the handler side of
// packets (only named as a Packet's listener type here).
package net.minecraft.network.protocol;

public interface PacketListener {
}
