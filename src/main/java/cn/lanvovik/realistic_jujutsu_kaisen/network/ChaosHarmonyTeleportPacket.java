/*
 * Carries a single ResourceLocation naming the chosen dimension, using the same per-element buffer
 * calls as ChaosHarmonyDimListPacket. On the server thread the id and the sender go to
 * ChaosHarmonyHandler.handleTeleportToDimension. A null sender drops the request.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosHarmonyHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: The player selected a dimension to teleport to; the request is
 * handled server-side in ChaosHarmonyHandler.
 */
public class ChaosHarmonyTeleportPacket {

    public final ResourceLocation dimension;

    public ChaosHarmonyTeleportPacket(ResourceLocation dimension) {
        this.dimension = dimension;
    }

    public static void encode(ChaosHarmonyTeleportPacket msg, FriendlyByteBuf buf) {
        buf.m_130085_(msg.dimension);
    }

    public static ChaosHarmonyTeleportPacket decode(FriendlyByteBuf buf) {
        return new ChaosHarmonyTeleportPacket(buf.m_130281_());
    }

    /**
     * setPacketHandled is called right after queueing, so the packet counts as handled before the
     * teleport handler has run.
     */
    public static void handle(ChaosHarmonyTeleportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ChaosHarmonyHandler.handleTeleportToDimension(player, msg.dimension);
            }
        });
        context.setPacketHandled(true);
    }
}
