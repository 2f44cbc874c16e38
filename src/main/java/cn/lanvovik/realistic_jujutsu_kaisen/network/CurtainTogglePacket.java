/*
 * Asks the server to flip the sender's curtain; the message is empty, and handle queues
 * CurtainHandler.toggle for the sending player on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CurtainHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: toggles the sending player's curtain. */
public class CurtainTogglePacket {

    public CurtainTogglePacket() {
    }

    public static void encode(CurtainTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static CurtainTogglePacket decode(FriendlyByteBuf buf) {
        return new CurtainTogglePacket();
    }

    public static void handle(CurtainTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending server player there is no curtain to flip, so the queued work does
            // nothing.
            if (player != null) {
                CurtainHandler.toggle(player);
            }
        });
        context.setPacketHandled(true);
    }
}
