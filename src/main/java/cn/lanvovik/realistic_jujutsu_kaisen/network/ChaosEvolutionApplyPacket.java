/*
 * Sends the player's Chaos Evolution block choice to the server: a mix-mode flag, a collection of
 * block id strings, a radius and a bottom y. The two ints follow the collection on the wire, so
 * decode must read the list before them. On the server thread the four values go straight to
 * ChaosEvolutionHandler.onBlockSelect along with the sender.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ChaosEvolutionApplyPacket {

    public final boolean mixMode;
    public final List<String> blockIds;
    public final int radius;
    public final int yBottom;

    public ChaosEvolutionApplyPacket(boolean mixMode, List<String> blockIds, int radius, int yBottom) {
        this.mixMode = mixMode;
        this.blockIds = blockIds;
        this.radius = radius;
        this.yBottom = yBottom;
    }

    /**
     * The field order here (flag, id list, radius, yBottom) is the order decode reads, and its
     * first two fields match the open packet's layout.
     */
    public static void encode(ChaosEvolutionApplyPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.mixMode);
        buf.m_236828_(msg.blockIds, (b, id) -> b.m_130070_(id));
        buf.m_130130_(msg.radius);
        buf.m_130130_(msg.yBottom);
    }

    public static ChaosEvolutionApplyPacket decode(FriendlyByteBuf buf) {
        boolean mix = buf.readBoolean();
        // The decoded collection is copied into a new ArrayList, so the packet holds a mutable
        // list of its own.
        List<String> ids = new ArrayList<>(buf.m_236838_(ArrayList::new, b -> b.m_130277_()));
        int radius = buf.m_130242_();
        int yBottom = buf.m_130242_();
        return new ChaosEvolutionApplyPacket(mix, ids, radius, yBottom);
    }

    public static void handle(ChaosEvolutionApplyPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                ChaosEvolutionHandler.onBlockSelect(player, msg.mixMode, msg.blockIds, msg.radius, msg.yBottom);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
