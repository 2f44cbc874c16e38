/*
 * Carries a client request with no payload: encode writes nothing and decode returns a fresh
 * instance, so the body is empty both ways. On the receiving server, handle queues the work and
 * passes the sending player to BrokenWorldHandler.start.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BrokenWorldHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to start the Broken World challenge for the sending player. */
public class BrokenWorldStartPacket {

    public BrokenWorldStartPacket() {
    }

    public static void encode(BrokenWorldStartPacket msg, FriendlyByteBuf buf) {
    }

    public static BrokenWorldStartPacket decode(FriendlyByteBuf buf) {
        return new BrokenWorldStartPacket();
    }

    public static void handle(BrokenWorldStartPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender means no server player is attached to the context, so nothing is
            // started.
            if (player != null) {
                BrokenWorldHandler.start(player);
            }
        });
        context.setPacketHandled(true);
    }
}
