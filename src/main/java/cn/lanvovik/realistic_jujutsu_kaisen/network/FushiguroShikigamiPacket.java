/*
 * Sends an empty request from client to server that flips the Fushiguro shikigami possession of
 * the sender; encode and decode carry no bytes, and handle queues the call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.FushiguroShikigamiPossessionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: toggles the Fushiguro shikigami possession for the sending player. */
public class FushiguroShikigamiPacket {

    public FushiguroShikigamiPacket() {
    }

    public static void encode(FushiguroShikigamiPacket msg, FriendlyByteBuf buf) {
    }

    public static FushiguroShikigamiPacket decode(FriendlyByteBuf buf) {
        return new FushiguroShikigamiPacket();
    }

    public static void handle(FushiguroShikigamiPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Queuing moves FushiguroShikigamiPossessionHandler.togglePossession onto the main thread,
        // away from the network thread where handle runs.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sending player means no toggle.
            if (player != null) {
                FushiguroShikigamiPossessionHandler.togglePossession(player);
            }
        });
        context.setPacketHandled(true);
    }
}
