/*
 * Asks the server, through an empty message, to try the incarnation transform for whoever sent it;
 * handle queues IncarnationTransformHandler.tryTransform for that player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.IncarnationTransformHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to try the incarnation transform for the sending player. */
public class IncarnationTransformPacket {

    public IncarnationTransformPacket() {
    }

    public static void encode(IncarnationTransformPacket msg, FriendlyByteBuf buf) {
    }

    public static IncarnationTransformPacket decode(FriendlyByteBuf buf) {
        return new IncarnationTransformPacket();
    }

    public static void handle(IncarnationTransformPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The queued lambda reads the sender when it runs on the main thread and calls the handler
        // only if that sender is not null.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                IncarnationTransformHandler.tryTransform(player);
            }
        });
        context.setPacketHandled(true);
    }
}
