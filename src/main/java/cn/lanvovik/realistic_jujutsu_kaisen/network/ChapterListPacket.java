/*
 * Sends the list of story chapters, each with an id, a title and a locked flag, from server to
 * client and opens ChapterSelectScreen with the decoded list. The list is framed by hand: a count
 * first, then each chapter's three fields. decode loops exactly count times, reading the fields
 * back in the same order.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChapterSelectScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ChapterListPacket {

    public final List<StoryModeHandler.ChapterInfo> chapters;

    public ChapterListPacket(List<StoryModeHandler.ChapterInfo> chapters) {
        this.chapters = chapters;
    }

    public static void encode(ChapterListPacket msg, FriendlyByteBuf buf) {
        // The size is written first so decode knows how many chapter records follow; an empty list
        // sends only this count of zero.
        buf.m_130130_(msg.chapters.size());
        for (StoryModeHandler.ChapterInfo c : msg.chapters) {
            buf.m_130130_(c.id);
            buf.m_130070_(c.title);
            buf.writeBoolean(c.locked);
        }
    }

    public static ChapterListPacket decode(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<StoryModeHandler.ChapterInfo> chapters = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int id = buf.m_130242_();
            String title = buf.m_130277_();
            boolean locked = buf.readBoolean();
            chapters.add(new StoryModeHandler.ChapterInfo(id, title, locked));
        }
        return new ChapterListPacket(chapters);
    }

    public static void handle(ChapterListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client and on the main thread, where the screen is opened.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        ChapterSelectScreen.open(msg.chapters)));
        ctx.get().setPacketHandled(true);
    }
}
