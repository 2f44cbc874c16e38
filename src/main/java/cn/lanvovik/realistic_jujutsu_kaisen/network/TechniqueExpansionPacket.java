/*
 * Flips technique expansion for the sender: encode and decode carry no data, and handle queues
 * TechniqueExpansionHandler.toggleExpansion for the sending player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: toggles technique expansion for the sending player. */
public class TechniqueExpansionPacket {

    public TechniqueExpansionPacket() {
    }

    public static void encode(TechniqueExpansionPacket msg, FriendlyByteBuf buf) {
    }

    public static TechniqueExpansionPacket decode(FriendlyByteBuf buf) {
        return new TechniqueExpansionPacket();
    }

    public static void handle(TechniqueExpansionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender skips the toggle, and the packet is marked handled either way.
            if (player != null) {
                TechniqueExpansionHandler.toggleExpansion(player);
            }
        });
        // setPacketHandled runs right away, before the queued toggle.
        context.setPacketHandled(true);
    }
}
