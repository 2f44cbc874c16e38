// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientGamePacketListener: the client side of the game protocol (packets are only kept, never handled).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
