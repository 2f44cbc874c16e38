/*
 * Sends one action code from client to server as a four-byte int. The server passes it, with the
 * sender, to ChaosHarmonyHandler.handleAction on the main thread. The codes 0 to 4 are the public
 * constants, and decode reads whatever int arrives.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: A Chaos Harmony action request; {@code action} is one of the constants below.
 */
public class ChaosHarmonyPacket {

    /**
     * Client and server must agree on these numbers, because only the int is sent and a
     * renumbering on one side would map a request to a different action.
     */
    public static final int TOGGLE_PSEUDO_CREATIVE = 0;
    public static final int TELEPORT = 1;
    public static final int ERASE_IN_SIGHT = 2;
    public static final int COPY_MAINHAND = 3;
    public static final int IDLE_TRANSFIGURATION = 4;

    public final int action;

    public ChaosHarmonyPacket(int action) {
        this.action = action;
    }

    public static void encode(ChaosHarmonyPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.action);
    }

    public static ChaosHarmonyPacket decode(FriendlyByteBuf buf) {
        return new ChaosHarmonyPacket(buf.readInt());
    }

    /**
     * The context is captured once, so the queued task reads the sender from that same object when
     * it later runs on the main thread.
     */
    public static void handle(ChaosHarmonyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ChaosHarmonyHandler.handleAction(player, msg.action);
            }
        });
        context.setPacketHandled(true);
    }
}
