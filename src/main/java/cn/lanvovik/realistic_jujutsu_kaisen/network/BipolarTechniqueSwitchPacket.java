/*
 * Empty client-to-server message: encode writes nothing and decode builds a fresh instance, so the
 * packet's arrival is the whole signal. handle defers its work to the server thread and passes the
 * sender to four switchTechnique methods in a fixed order. All four are always called, so several
 * techniques can switch from one press.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuBipolarStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.YujiDaburaStoneHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: switches the sending player's technique pair. Every handler is asked; each one returns
 * early unless its own power flag is set on the player.
 */
public class BipolarTechniqueSwitchPacket {

    public BipolarTechniqueSwitchPacket() {
    }

    public static void encode(BipolarTechniqueSwitchPacket msg, FriendlyByteBuf buf) {
    }

    public static BipolarTechniqueSwitchPacket decode(FriendlyByteBuf buf) {
        return new BipolarTechniqueSwitchPacket();
    }

    public static void handle(BipolarTechniqueSwitchPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork runs the body on the server's main thread, where changing player state is
        // expected. The network thread only queues it.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player does nothing.
            if (player != null) {
                BipolarStoneHandler.switchTechnique(player);
                OkkotsuBipolarStoneHandler.switchTechnique(player);
                YujiDaburaStoneHandler.switchTechnique(player);
                OkkotsuExpansionHandler.switchTechnique(player);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
