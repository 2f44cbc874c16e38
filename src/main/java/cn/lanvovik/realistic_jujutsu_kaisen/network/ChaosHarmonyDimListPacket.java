/*
 * Serialises a list of ResourceLocation values as a collection. Each element is written with the
 * same buffer call that ChaosHarmonyTeleportPacket uses for its single dimension, so both
 * directions share one id format. On the client the decoded list goes to
 * ChaosHarmonyTeleportScreen.open.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosHarmonyTeleportScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: Sends the list of dimension ResourceLocations to the client
 * so the ChaosHarmonyTeleportScreen can display them.
 */
public class ChaosHarmonyDimListPacket {

    public final List<ResourceLocation> dimensions;

    public ChaosHarmonyDimListPacket(List<ResourceLocation> dimensions) {
        this.dimensions = dimensions;
    }

    public static void encode(ChaosHarmonyDimListPacket msg, FriendlyByteBuf buf) {
        buf.m_236828_(msg.dimensions, (b, dim) -> b.m_130085_(dim));
    }

    public static ChaosHarmonyDimListPacket decode(FriendlyByteBuf buf) {
        // Each element is read back with the same call that ChaosHarmonyTeleportPacket.decode
        // uses, and the result is handed straight to the constructor.
        return new ChaosHarmonyDimListPacket(buf.m_236845_(b -> b.m_130281_()));
    }

    public static void handle(ChaosHarmonyDimListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued for the client dist only, so the screen class is never resolved on a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChaosHarmonyTeleportScreen.open(msg.dimensions)));
        ctx.get().setPacketHandled(true);
    }
}
