/*
 * Opens the Chaos Evolution block picker on the client, carrying the mix-mode flag and the block
 * id strings sent by the server. Its wire layout matches the first two fields of
 * ChaosEvolutionApplyPacket: the flag, then the id list. The client hands the whole decoded packet
 * to ChaosBlockSelectScreen.open.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosBlockSelectScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class ChaosEvolutionOpenPacket {

    public final boolean mixMode;
    public final List<String> blockIds;

    public ChaosEvolutionOpenPacket(boolean mixMode, List<String> blockIds) {
        this.mixMode = mixMode;
        this.blockIds = blockIds;
    }

    public static void encode(ChaosEvolutionOpenPacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.mixMode);
        buf.m_236828_(msg.blockIds, (b, id) -> b.m_130070_(id));
    }

    public static ChaosEvolutionOpenPacket decode(FriendlyByteBuf buf) {
        boolean mix = buf.readBoolean();
        List<String> ids = new ArrayList<>(buf.m_236838_(ArrayList::new, b -> b.m_130277_()));
        return new ChaosEvolutionOpenPacket(mix, ids);
    }

    public static void handle(ChaosEvolutionOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // This runs only on the client dist, and the nested lambda keeps the screen class from
        // loading on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ChaosBlockSelectScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
