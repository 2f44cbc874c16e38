/*
 * Tells the client whether Chaos Law is on or off for a caster, keyed by that caster's UUID.
 * Encode and decode both put the UUID first and the flag second. On the client the pair goes to
 * ChaosLawBarrierRenderer.setActive.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosLawBarrierRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S->C: Server toggled Chaos Law on or off for {@code caster}; the state is passed
 * to {@link cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosLawBarrierRenderer}.
 */
public class ChaosLawStatePacket {

    public final UUID caster;
    public final boolean active;

    public ChaosLawStatePacket(UUID caster, boolean active) {
        this.caster = caster;
        this.active = active;
    }

    public static void encode(ChaosLawStatePacket msg, FriendlyByteBuf buf) {
        // The UUID is written before the flag, and decode relies on this order when it builds the
        // packet.
        buf.m_130077_(msg.caster);
        buf.writeBoolean(msg.active);
    }

    public static ChaosLawStatePacket decode(FriendlyByteBuf buf) {
        return new ChaosLawStatePacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(ChaosLawStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs only on the client dist, so the renderer class is never touched by a dedicated
        // server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChaosLawBarrierRenderer.setActive(msg.caster, msg.active)));
        ctx.get().setPacketHandled(true);
    }
}
