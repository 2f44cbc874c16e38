/*
 * Carries a target name and a list of choices from the server to the client, then opens
 * OkkotsuCopyScreen with the whole message. encode writes the name, the entry count, then each
 * entry's id and display text, and decode reads them back in that exact order, so the two methods
 * must change together.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.OkkotsuCopyScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: open the copy selection menu with available techniques on the target. */
public class OkkotsuCopyMenuPacket {

    public final String targetName;
    public final List<Entry> options;

    /**
     * One menu choice: the numeric id later sent back in OkkotsuCopySelectPacket, paired with the
     * text the screen shows for it.
     */
    public static class Entry {
        public final double id;
        public final String display;
        public Entry(double id, String display) {
            this.id = id;
            this.display = display;
        }
    }

    public OkkotsuCopyMenuPacket(String targetName, List<Entry> options) {
        this.targetName = targetName;
        this.options = options;
    }

    public static void encode(OkkotsuCopyMenuPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.targetName);
        // The count prefix tells decode how many entries follow; an empty list writes 0 and
        // decodes to an empty list, so the screen still opens with no choices.
        buf.m_130130_(msg.options.size());
        for (Entry e : msg.options) {
            buf.writeDouble(e.id);
            buf.m_130070_(e.display);
        }
    }

    public static OkkotsuCopyMenuPacket decode(FriendlyByteBuf buf) {
        String targetName = buf.m_130277_();
        int count = buf.m_130242_();
        List<Entry> options = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the double id is read before
            // the display string, matching the order encode wrote them.
            options.add(new Entry(buf.readDouble(), buf.m_130277_()));
        }
        return new OkkotsuCopyMenuPacket(targetName, options);
    }

    public static void handle(OkkotsuCopyMenuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the screen opening from the network thread to the main thread.
        // DistExecutor keeps the client-only screen class from being loaded on a dedicated server,
        // where the lambda never runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> OkkotsuCopyScreen.open(msg)
        ));
        ctx.get().setPacketHandled(true);
    }
}
