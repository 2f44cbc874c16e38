/*
 * Server-to-client message holding a curtain radius and a mob-spawn flag; on arrival it opens
 * CurtainSettingsScreen on the client's main thread with the whole packet. It has the same two
 * fields and wire layout as CurtainSettingsUpdatePacket.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.CurtainSettingsScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C — opens the curtain settings screen with current values. */
public class CurtainSettingsPacket {

    public final double radius;
    public final boolean mobSpawnOn;

    public CurtainSettingsPacket(double radius, boolean mobSpawnOn) {
        this.radius = radius;
        this.mobSpawnOn = mobSpawnOn;
    }

    public static void encode(CurtainSettingsPacket msg, FriendlyByteBuf buf) {
        // The radius is written as a double before the boolean; decode reads them in that order,
        // relying on left-to-right argument evaluation in its constructor call.
        buf.writeDouble(msg.radius);
        buf.writeBoolean(msg.mobSpawnOn);
    }

    public static CurtainSettingsPacket decode(FriendlyByteBuf buf) {
        return new CurtainSettingsPacket(buf.readDouble(), buf.readBoolean());
    }

    public static void handle(CurtainSettingsPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        CurtainSettingsScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
