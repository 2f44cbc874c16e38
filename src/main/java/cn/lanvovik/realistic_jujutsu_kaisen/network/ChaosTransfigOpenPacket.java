/*
 * Carries a snapshot of one entity's editable state from server to client and opens
 * ChaosTransfigScreen with it. The snapshot holds the entity id, a self flag, a name, a list of
 * numeric attributes and a list of present effects. The nested Attr and Effect classes are also
 * the element types of ChaosTransfigApplyPacket, which writes them with the same field order. A
 * change to either class's wire layout therefore has to be made in both packets.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosTransfigScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ChaosTransfigOpenPacket {

    public static class Attr {
        public final String key;
        public final String display;  // display name
        public final double value;    // current value
        public final double step;     // increment
        public final double min;      // minimum value

        public Attr(String key, String display, double value, double step, double min) {
            this.key     = key;
            this.display = display;
            this.value   = value;
            this.step    = step;
            this.min     = min;
        }
    }

    public static class Effect {
        public final String key;
        public final int amplifier;
        public final int duration;

        public Effect(String key, int amplifier, int duration) {
            this.key       = key;
            this.amplifier = amplifier;
            this.duration  = duration;
        }
    }

    public final int entityId;
    public final boolean isPlayerSelf;
    public final String targetName;
    public final List<Attr> attrs;
    public final List<Effect> present;

    public ChaosTransfigOpenPacket(int entityId, boolean isPlayerSelf, String targetName,
                                    List<Attr> attrs, List<Effect> present) {
        this.entityId     = entityId;
        this.isPlayerSelf = isPlayerSelf;
        this.targetName   = targetName;
        this.attrs        = attrs;
        this.present      = present;
    }

    public static void encode(ChaosTransfigOpenPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.isPlayerSelf);
        buf.m_130070_(msg.targetName);

        // Each attribute's fields are written as key, display, value, step, min, and the decode
        // lambda must read them in that same order.
        buf.m_236828_(msg.attrs, (b, a) -> {
            b.m_130070_(a.key);
            b.m_130070_(a.display);
            b.writeDouble(a.value);
            b.writeDouble(a.step);
            b.writeDouble(a.min);
        });
        buf.m_236828_(msg.present, (b, e) -> {
            b.m_130070_(e.key);
            b.writeInt(e.amplifier);
            b.writeInt(e.duration);
        });
    }

    public static ChaosTransfigOpenPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        boolean isSelf = buf.readBoolean();
        String name = buf.m_130277_();

        // Constructor arguments are evaluated left to right, which keeps the two string reads and
        // three double reads matched to key, display, value, step and min.
        List<Attr> attrs = new ArrayList<>(
                buf.m_236838_(ArrayList::new,
                        b -> new Attr(b.m_130277_(), b.m_130277_(), b.readDouble(), b.readDouble(), b.readDouble())));
        List<Effect> present = new ArrayList<>(
                buf.m_236838_(ArrayList::new,
                        b -> new Effect(b.m_130277_(), b.readInt(), b.readInt())));
        return new ChaosTransfigOpenPacket(entityId, isSelf, name, attrs, present);
    }

    public static void handle(ChaosTransfigOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the inner supplier only on the client, so this handler never touches
        // ChaosTransfigScreen on a dedicated server. enqueueWork first moves the call off the
        // network thread onto the game thread.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChaosTransfigScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
