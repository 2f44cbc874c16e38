/*
 * Requests the meltdown repair for the sending player; the message has no fields, and handle
 * queues MeltdownRepairHandler.onRepair on the server's main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.MeltdownRepairHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to run the meltdown repair for the sending player. */
public class MeltdownRepairPacket {

    public MeltdownRepairPacket() {
    }

    public static void encode(MeltdownRepairPacket msg, FriendlyByteBuf buf) {
    }

    public static MeltdownRepairPacket decode(FriendlyByteBuf buf) {
        return new MeltdownRepairPacket();
    }

    public static void handle(MeltdownRepairPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Packets without a server player as sender are ignored, so onRepair only ever
            // receives a non-null player.
            if (player != null) {
                MeltdownRepairHandler.onRepair(player);
            }
        });
        // Handled is set before the queued repair runs.
        context.setPacketHandled(true);
    }
}
