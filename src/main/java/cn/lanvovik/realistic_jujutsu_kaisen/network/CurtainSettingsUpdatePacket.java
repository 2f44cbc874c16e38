/*
 * Carries a curtain radius and a mob-spawn flag from client to server, where they are passed with
 * the sending player to CurtainHandler.setSettings on the main thread. The wire layout, a double
 * followed by a boolean, matches CurtainSettingsPacket.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CurtainHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S — applies a new curtain radius and mob-spawn setting. */
public class CurtainSettingsUpdatePacket {

    public final double radius;
    public final boolean mobSpawnOn;

    public CurtainSettingsUpdatePacket(double radius, boolean mobSpawnOn) {
        this.radius = radius;
        this.mobSpawnOn = mobSpawnOn;
    }

    public static void encode(CurtainSettingsUpdatePacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.radius);
        buf.writeBoolean(msg.mobSpawnOn);
    }

    public static CurtainSettingsUpdatePacket decode(FriendlyByteBuf buf) {
        return new CurtainSettingsUpdatePacket(buf.readDouble(), buf.readBoolean());
    }

    public static void handle(CurtainSettingsUpdatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no one whose curtain settings could change, so the
            // update is skipped.
            if (player != null) {
                CurtainHandler.setSettings(player, msg.radius, msg.mobSpawnOn);
            }
        });
        context.setPacketHandled(true);
    }
}
