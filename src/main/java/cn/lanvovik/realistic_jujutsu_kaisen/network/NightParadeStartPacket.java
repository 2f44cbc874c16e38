/*
 * Asks the server to start the Night Parade challenge for the sender, through an empty message
 * whose handle queues NightParadeHandler.start on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.NightParadeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to start the Night Parade challenge for the sending player. */
public class NightParadeStartPacket {

    public NightParadeStartPacket() {
    }

    public static void encode(NightParadeStartPacket msg, FriendlyByteBuf buf) {
    }

    public static NightParadeStartPacket decode(FriendlyByteBuf buf) {
        return new NightParadeStartPacket();
    }

    public static void handle(NightParadeStartPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With a null sender the challenge is not started, and the packet is still marked
            // handled.
            if (player != null) {
                NightParadeHandler.start(player);
            }
        });
        context.setPacketHandled(true);
    }
}
