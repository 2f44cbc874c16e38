/*
 * Sends a player's edited transfiguration values for one entity from client to server: the
 * attribute values, the effects to add and the effect keys to remove. It reuses the Attr and
 * Effect types of ChaosTransfigOpenPacket and writes each one field by field in the same order
 * that packet does. decode must therefore read the three lists back in exactly the order encode
 * writes them. On the server the sender, the entity id and all three lists go unchanged to
 * IdleTransfigurationHandler.applyChanges on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.IdleTransfigurationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChaosTransfigApplyPacket {

    public final int entityId;
    public final List<ChaosTransfigOpenPacket.Attr> attrValues;
    public final List<ChaosTransfigOpenPacket.Effect> toAdd;
    /**
     * Effect keys to strip from the entity; unlike toAdd these are bare strings with no amplifier
     * or duration.
     */
    public final List<String> toRemove;

    public ChaosTransfigApplyPacket(int entityId,
                                     List<ChaosTransfigOpenPacket.Attr> attrValues,
                                     List<ChaosTransfigOpenPacket.Effect> toAdd,
                                     List<String> toRemove) {
        this.entityId = entityId;
        this.attrValues = attrValues;
        this.toAdd = toAdd;
        this.toRemove = toRemove;
    }

    public static void encode(ChaosTransfigApplyPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);

        buf.m_236828_(msg.attrValues, (b, a) -> {
            b.m_130070_(a.key);
            b.m_130070_(a.display);
            b.writeDouble(a.value);
            b.writeDouble(a.step);
            b.writeDouble(a.min);
        });
        buf.m_236828_(msg.toAdd, (b, e) -> {
            b.m_130070_(e.key);
            b.writeInt(e.amplifier);
            b.writeInt(e.duration);
        });
        buf.m_236828_(msg.toRemove, (b, s) -> b.m_130070_(s));
    }

    public static ChaosTransfigApplyPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // Each Attr is rebuilt with key read before display; Java evaluates constructor arguments
        // left to right, so the two string reads and three double reads line up with the write
        // order in encode.
        List<ChaosTransfigOpenPacket.Attr> attrs = new ArrayList<>(
                buf.m_236838_(ArrayList::new,
                        b -> new ChaosTransfigOpenPacket.Attr(
                                b.m_130277_(), b.m_130277_(),
                                b.readDouble(), b.readDouble(), b.readDouble())));
        List<ChaosTransfigOpenPacket.Effect> add = new ArrayList<>(
                buf.m_236838_(ArrayList::new,
                        b -> new ChaosTransfigOpenPacket.Effect(
                                b.m_130277_(), b.readInt(), b.readInt())));
        List<String> remove = new ArrayList<>(
                buf.m_236845_(b -> b.m_130277_()));
        return new ChaosTransfigApplyPacket(entityId, attrs, add, remove);
    }

    public static void handle(ChaosTransfigApplyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // getSender is null when the packet did not arrive from a player connection, and then
            // nothing is applied.
            ServerPlayer player = context.getSender();
            if (player != null) {
                IdleTransfigurationHandler.applyChanges(player, msg.entityId,
                        msg.attrValues, msg.toAdd, msg.toRemove);
            }
        });
        context.setPacketHandled(true);
    }
}
