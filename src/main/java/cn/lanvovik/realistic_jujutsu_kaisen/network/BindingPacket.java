/*
 * Carries one int from client to server and, on the main thread, hands it with the sending player
 * to BindingHandler.applyBinding. A null sender is ignored, and the int's meaning lies wholly in
 * that handler.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BindingHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class BindingPacket {

    public final int binding;

    public BindingPacket(int b) {
        binding = b;
    }

    public static void encode(BindingPacket msg, FriendlyByteBuf buf) {
        // The value is written as a four-byte int with writeInt and mirrored by readInt in decode.
        buf.writeInt(msg.binding);
    }

    public static BindingPacket decode(FriendlyByteBuf buf) {
        return new BindingPacket(buf.readInt());
    }

    public static void handle(BindingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                BindingHandler.applyBinding(player, msg.binding);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
