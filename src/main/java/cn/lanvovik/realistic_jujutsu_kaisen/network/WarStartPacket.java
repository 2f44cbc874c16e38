/*
 * Sends a side number from the client to the server and starts war mode for the sending player
 * through WarModeHandler.onWarStart. The side travels as a fixed 4-byte int and is passed through
 * without a range check.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.WarModeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class WarStartPacket {
    public final int side;

    public WarStartPacket(int side) {
        this.side = side;
    }

    public static void encode(WarStartPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.side);
    }

    public static WarStartPacket decode(FriendlyByteBuf buf) {
        return new WarStartPacket(buf.readInt());
    }

    public static void handle(WarStartPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server main thread; if the packet has no sending player, it does nothing.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                WarModeHandler.onWarStart(player, msg.side);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
