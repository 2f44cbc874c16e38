/*
 * Sends a chapter id from the client to the server and hands it, with the sending player, to
 * VillainStoryHandler.start. The id is passed through without any check here.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.VillainStoryHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: 请求开始一个反派线 */
public class VillainStartPacket {

    public final int chapterId;

    public VillainStartPacket(int chapterId) {
        this.chapterId = chapterId;
    }

    public static void encode(VillainStartPacket msg, FriendlyByteBuf buf) {
        // Written and read with a matched pair of calls, so decode gets back the same int that was
        // sent.
        buf.m_130130_(msg.chapterId);
    }

    public static VillainStartPacket decode(FriendlyByteBuf buf) {
        return new VillainStartPacket(buf.m_130242_());
    }

    public static void handle(VillainStartPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the server main thread, and requests with no sending player are dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                VillainStoryHandler.start(player, msg.chapterId);
            }
        });
        context.setPacketHandled(true);
    }
}
