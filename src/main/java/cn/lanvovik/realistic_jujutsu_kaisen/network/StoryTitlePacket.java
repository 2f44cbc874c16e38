/*
 * Sends a title and a display time in ticks from the server to the client, where the whole message
 * goes to StoryTitleOverlay.handlePacket. encode writes the title and then a 4-byte int, and
 * decode reads them back in the same order.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.StoryTitleOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: display a story title for the given number of ticks. */
public class StoryTitlePacket {

    public final String title;
    public final int durationTicks;

    public StoryTitlePacket(String title, int durationTicks) {
        this.title = title;
        this.durationTicks = durationTicks;
    }

    public static void encode(StoryTitlePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.title);
        buf.writeInt(msg.durationTicks);
    }

    public static StoryTitlePacket decode(FriendlyByteBuf buf) {
        // Left-to-right evaluation of the arguments reads the title before the duration, matching
        // encode.
        return new StoryTitlePacket(buf.m_130277_(), buf.readInt());
    }

    public static void handle(StoryTitlePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the main thread; DistExecutor runs the overlay call only on the physical
        // client, so a dedicated server never loads the client class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> StoryTitleOverlay.handlePacket(msg)
        ));
        ctx.get().setPacketHandled(true);
    }
}
