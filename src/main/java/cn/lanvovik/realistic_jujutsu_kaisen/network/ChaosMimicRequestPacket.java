/*
 * Carries an empty client request that toggles Chaos Mimic on the server: encode and decode move
 * no bytes, and handle passes the sending player to ChaosMimicHandler.requestToggle.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosMimicHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to toggle Chaos Mimic for the sending player. */
public class ChaosMimicRequestPacket {

    public ChaosMimicRequestPacket() {
    }

    public static void encode(ChaosMimicRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static ChaosMimicRequestPacket decode(FriendlyByteBuf buf) {
        return new ChaosMimicRequestPacket();
    }

    public static void handle(ChaosMimicRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork defers the toggle to the main thread instead of running it on the network
        // thread that calls handle.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ChaosMimicHandler.requestToggle(player);
            }
        });
        context.setPacketHandled(true);
    }
}
