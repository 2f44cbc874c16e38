/*
 * Flips Sukuna possession for the sending player: the empty message reaches the server, where
 * handle queues SukunaPossessionHandler.togglePossession for that player on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaPossessionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: toggles Sukuna possession for the sending player. */
public class SukunaPossessionPacket {

    public SukunaPossessionPacket() {
    }

    public static void encode(SukunaPossessionPacket msg, FriendlyByteBuf buf) {
    }

    public static SukunaPossessionPacket decode(FriendlyByteBuf buf) {
        return new SukunaPossessionPacket();
    }

    public static void handle(SukunaPossessionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Work is queued because handle runs on the network thread; the toggle itself then happens
        // on the main thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                SukunaPossessionHandler.togglePossession(player);
            }
        });
        context.setPacketHandled(true);
    }
}
