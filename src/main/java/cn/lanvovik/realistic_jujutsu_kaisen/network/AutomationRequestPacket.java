package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.AutomationHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server: "tell me what is currently enabled".
 * The server builds the state from its {@link AutomationHandler} flags and answers
 * with an {@link AutomationStatePacket}, so the screen opens with the live values
 * every time it is used.
 */
public class AutomationRequestPacket {

    public AutomationRequestPacket() {
    }

    /**
     * Empty payload: the request itself is the signal, so nothing is written or read.
     */
    public static void encode(AutomationRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static AutomationRequestPacket decode(FriendlyByteBuf buf) {
        return new AutomationRequestPacket();
    }

    public static void handle(AutomationRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The three flags go in the constructor order reverse, extension, counter.
                // Swapping them would show the wrong toggles on the screen.
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new AutomationStatePacket(
                                AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_REVERSE),
                                AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_EXTENSION),
                                AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_COUNTER)));
            }
        });
        // Marked handled at once. The queued reply is sent later on the server thread.
        context.setPacketHandled(true);
    }
}
