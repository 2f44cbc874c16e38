/*
 * Asks the server, with an empty message, to send the sender its chapter list; handle queues a
 * call to StoryModeHandler.sendChapterList for that player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server for the story chapter list of the sending player. */
public class ChapterRequestPacket {

    public ChapterRequestPacket() {
    }

    public static void encode(ChapterRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static ChapterRequestPacket decode(FriendlyByteBuf buf) {
        return new ChapterRequestPacket();
    }

    public static void handle(ChapterRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                StoryModeHandler.sendChapterList(player);
            }
        });
        // The packet is marked handled at once, before the queued work has run; any reply comes
        // later from the queued call.
        context.setPacketHandled(true);
    }
}
