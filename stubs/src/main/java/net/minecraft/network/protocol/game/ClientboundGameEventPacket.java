// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundGameEventPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    /** RAIN_LEVEL_CHANGE */
    public static final Type f_132160_ = new Type(7);
    /** THUNDER_LEVEL_CHANGE */
    public static final Type f_132161_ = new Type(8);

    private final Type event;

    /**
     * The param is dropped in this stub; the game's packet keeps it.
     */
    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
    }

    public static class Type {
        final int id;

        public Type(int id) { this.id = id; }
    }
}
