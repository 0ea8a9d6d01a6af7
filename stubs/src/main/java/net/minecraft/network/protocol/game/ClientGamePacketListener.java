// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft 1.21.1): the
// client side of game packets (only named as a Packet's listener type here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
