/*
 * Carries one int rule mask from server to client and, on the client only, opens ChaosLawScreen
 * with the decoded packet.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosLawScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: Open the Chaos Law GUI.
 */
public class ChaosLawOpenPacket {

    public final int ruleMask;

    public ChaosLawOpenPacket(int ruleMask) {
        this.ruleMask = ruleMask;
    }

    public static void encode(ChaosLawOpenPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ruleMask);
    }

    public static ChaosLawOpenPacket decode(FriendlyByteBuf buf) {
        return new ChaosLawOpenPacket(buf.m_130242_());
    }

    public static void handle(ChaosLawOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The double supplier keeps ChaosLawScreen from being resolved on a dedicated server, and
        // the screen receives the whole packet rather than only the mask.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChaosLawScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
