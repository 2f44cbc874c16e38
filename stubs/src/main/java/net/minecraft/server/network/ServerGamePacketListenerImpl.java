// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl: only the members this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server side of a player's connection: the packets sent to the player are kept so they can be read back. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; }
    /**
     * Only recorded here; the game sends it to the client.
     */
    public void m_9829_(Packet<?> packet) { sent.add(packet); }
    public void send(Packet<?> packet) { m_9829_(packet); }
}
