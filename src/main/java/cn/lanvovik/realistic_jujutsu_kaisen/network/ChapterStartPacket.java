/*
 * Asks the server to start a story chapter: the client sends a chapter id, and the server passes
 * it with the sending player to StoryModeHandler.startChapter on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChapterStartPacket {

    public final int chapterId;

    public ChapterStartPacket(int chapterId) {
        this.chapterId = chapterId;
    }

    public static void encode(ChapterStartPacket msg, FriendlyByteBuf buf) {
        // The id uses the same write call as the chapter ids in ChapterListPacket, so an id
        // received in that list can be sent back as it is.
        buf.m_130130_(msg.chapterId);
    }

    public static ChapterStartPacket decode(FriendlyByteBuf buf) {
        return new ChapterStartPacket(buf.m_130242_());
    }

    public static void handle(ChapterStartPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                StoryModeHandler.startChapter(player, msg.chapterId);
            }
        });
        context.setPacketHandled(true);
    }
}
