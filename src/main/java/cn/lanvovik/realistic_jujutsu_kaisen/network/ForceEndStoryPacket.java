/*
 * Carries an empty client request to end the sender's running story; handle queues
 * StoryModeHandler.forceEndStory for the sending player on the server's main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.StoryModeHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: asks the server to force-end the sending player's running story. */
public class ForceEndStoryPacket {

    public ForceEndStoryPacket() {
    }

    public static void encode(ForceEndStoryPacket msg, FriendlyByteBuf buf) {
    }

    public static ForceEndStoryPacket decode(FriendlyByteBuf buf) {
        return new ForceEndStoryPacket();
    }

    public static void handle(ForceEndStoryPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender, as when no server player sent the packet, leaves the story untouched.
            if (player != null) {
                StoryModeHandler.forceEndStory(player);
            }
        });
        // Marked handled right away; the queued call runs afterwards.
        context.setPacketHandled(true);
    }
}
