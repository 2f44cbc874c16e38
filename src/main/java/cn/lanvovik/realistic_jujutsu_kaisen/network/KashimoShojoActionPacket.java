/*
 * Client-to-server message naming an entity and an action code, forwarded with the sending player
 * to KashimoShojoHandler.applyAction on the server's main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.KashimoShojoHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S — a non-dialogue action the player performed on a Shojo entity.
 * ACTION_TOGGLE_AMBER is the only action defined here. */
public class KashimoShojoActionPacket {

    public static final int ACTION_TOGGLE_AMBER = 0;

    public final int entityId;
    /**
     * Sent as a plain int; the packet passes any value through, so what a code other than
     * ACTION_TOGGLE_AMBER does depends on applyAction.
     */
    public final int action;

    public KashimoShojoActionPacket(int entityId, int action) {
        this.entityId = entityId;
        this.action   = action;
    }

    public static void encode(KashimoShojoActionPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeInt(msg.action);
    }

    public static KashimoShojoActionPacket decode(FriendlyByteBuf buf) {
        return new KashimoShojoActionPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(KashimoShojoActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // ctx.get() is called again inside the queued task to fetch the sender; if that is
            // null, no action is applied.
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) KashimoShojoHandler.applyAction(sp, msg.entityId, msg.action);
        });
        ctx.get().setPacketHandled(true);
    }
}
