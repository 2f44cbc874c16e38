/*
 * Sends an enabled flag from the server to the client and stores it in the static
 * TechniqueExpansionClientState.enabled field. On the wire the flag is a single boolean, and each
 * packet overwrites whatever value was stored before.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueExpansionClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class TechniqueExpansionStatePacket {
    public final boolean enabled;

    public TechniqueExpansionStatePacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void encode(TechniqueExpansionStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
    }

    public static TechniqueExpansionStatePacket decode(FriendlyByteBuf buf) {
        return new TechniqueExpansionStatePacket(buf.readBoolean());
    }

    public static void handle(TechniqueExpansionStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Deferred to the client main thread; DistExecutor makes the assignment a no-op on a
        // dedicated server, where the client state class is never touched.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> TechniqueExpansionClientState.enabled = msg.enabled
        ));
        ctx.get().setPacketHandled(true);
    }
}
