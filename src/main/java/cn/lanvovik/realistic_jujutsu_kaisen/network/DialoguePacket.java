/*
 * Moves an entity id, a text and a duration in ticks from server to client, where handle passes
 * the whole message to ClientSukunaDialogue.handlePacket on the client dist only.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ClientSukunaDialogue;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: shows (or, with an empty text, clears) a dialogue bubble above an entity. */
public class DialoguePacket {

    public final int entityId;
    public final String text;
    public final int durationTicks;

    public DialoguePacket(int entityId, String text, int durationTicks) {
        this.entityId = entityId;
        this.text = text;
        this.durationTicks = durationTicks;
    }

    /**
     * The write order int, text, int must match the read order in decode, or the fields would be
     * misread.
     */
    public static void encode(DialoguePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.m_130070_(msg.text);
        buf.writeInt(msg.durationTicks);
    }

    public static DialoguePacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads follow the order
        // in which encode wrote them.
        return new DialoguePacket(buf.readInt(), buf.m_130277_(), buf.readInt());
    }

    public static void handle(DialoguePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSukunaDialogue.handlePacket(msg)));
        ctx.get().setPacketHandled(true);
    }
}
