/*
 * Answers an empty client request with the sender's current curtain settings: handle queues work
 * on the main thread that reads the values from CurtainHandler and sends them back in a
 * CurtainSettingsPacket.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CurtainHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: asks for the sending player's curtain settings. The server answers with a
 * {@link CurtainSettingsPacket}, which opens the settings screen with the current values.
 */
public class CurtainSettingsRequestPacket {

    public CurtainSettingsRequestPacket() {
    }

    public static void encode(CurtainSettingsRequestPacket msg, FriendlyByteBuf buf) {
    }

    public static CurtainSettingsRequestPacket decode(FriendlyByteBuf buf) {
        return new CurtainSettingsRequestPacket();
    }

    public static void handle(CurtainSettingsRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // PacketDistributor.PLAYER targets only the requesting player; the radius and
                // mob-spawn flag are read when the queued work runs, not when the packet arrives.
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new CurtainSettingsPacket(CurtainHandler.getRadius(player), CurtainHandler.isMobSpawnOn(player)));
            }
        });
        context.setPacketHandled(true);
    }
}
