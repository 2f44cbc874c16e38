/*
 * Carries one boolean from server to client and, once received, hands it to
 * ChaosEvolutionHandler.setClientStasis so the client-side flag follows the value the server sent.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** S→C — toggles the client-side stasis flag. */
public class ChaosStasisStatePacket {
    public final boolean active;

    public ChaosStasisStatePacket(boolean active) { this.active = active; }

    public static void encode(ChaosStasisStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
    }

    public static ChaosStasisStatePacket decode(FriendlyByteBuf buf) {
        return new ChaosStasisStatePacket(buf.readBoolean());
    }

    public static void handle(ChaosStasisStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The flag is set inside enqueueWork so the shared handler state changes on the game
        // thread rather than on the network thread that decoded the packet.
        ctx.get().enqueueWork(() -> ChaosEvolutionHandler.setClientStasis(msg.active));
        ctx.get().setPacketHandled(true);
    }
}
