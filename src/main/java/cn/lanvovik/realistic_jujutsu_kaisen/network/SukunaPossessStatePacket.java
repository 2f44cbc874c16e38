/*
 * Pushes one possessed flag from the server to the client, where it is assigned to the static
 * SukunaPossessionClientState.possessed field. Each packet replaces the stored value instead of
 * toggling it, so a repeated packet with the same value changes nothing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.SukunaPossessionClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SukunaPossessStatePacket {
    public final boolean possessed;

    public SukunaPossessStatePacket(boolean possessed) {
        this.possessed = possessed;
    }

    public static void encode(SukunaPossessStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.possessed);
    }

    public static SukunaPossessStatePacket decode(FriendlyByteBuf buf) {
        return new SukunaPossessStatePacket(buf.readBoolean());
    }

    public static void handle(SukunaPossessStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The assignment happens on the main thread inside enqueueWork, and only on the physical
        // client; on a dedicated server the lambda is never run.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> SukunaPossessionClientState.possessed = msg.possessed
        ));
        ctx.get().setPacketHandled(true);
    }
}
