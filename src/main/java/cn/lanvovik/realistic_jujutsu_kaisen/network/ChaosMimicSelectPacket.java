/*
 * Carries the chosen technique as a double, written with writeDouble and read with readDouble,
 * from client to server. There the value and the sender are passed to the handler on the main
 * thread, and a null sender drops the request.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosMimicHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: the player selected a technique for Chaos Mimic; handled by {@link ChaosMimicHandler#select}.
 */
public class ChaosMimicSelectPacket {

    public final double technique;

    public ChaosMimicSelectPacket(double technique) {
        this.technique = technique;
    }

    public static void encode(ChaosMimicSelectPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.technique);
    }

    public static ChaosMimicSelectPacket decode(FriendlyByteBuf buf) {
        return new ChaosMimicSelectPacket(buf.readDouble());
    }

    /**
     * setPacketHandled runs straight after queueing, before select executes on the main thread.
     */
    public static void handle(ChaosMimicSelectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) ChaosMimicHandler.select(player, msg.technique);
        });
        ctx.get().setPacketHandled(true);
    }
}
