/*
 * Mirrors Black Flash state from the server onto the client: a stack count, a timer with its
 * maximum, and an awakened flag. Encode and decode handle these in the same field order. The
 * client queues BlackFlashAwakeningHud.update with the four values, which pass through unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.BlackFlashAwakeningHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BlackFlashStatePacket {

    public final int stack;
    public final int timer;
    public final int timerMax;
    public final boolean awakened;

    public BlackFlashStatePacket(int stack, int timer, int timerMax, boolean awakened) {
        this.stack = stack;
        this.timer = timer;
        this.timerMax = timerMax;
        this.awakened = awakened;
    }

    /**
     * The three ints must stay in the order stack, timer, timerMax, followed by the flag, because
     * decode reads its arguments positionally in that order.
     */
    public static void encode(BlackFlashStatePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.stack);
        buf.m_130130_(msg.timer);
        buf.m_130130_(msg.timerMax);
        buf.writeBoolean(msg.awakened);
    }

    public static BlackFlashStatePacket decode(FriendlyByteBuf buf) {
        return new BlackFlashStatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(BlackFlashStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Wrapped for Dist.CLIENT so the HUD class is reached only on the client, and a dedicated
        // server never runs the update.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> BlackFlashAwakeningHud.update(msg.stack, msg.timer, msg.timerMax, msg.awakened)));
        ctx.get().setPacketHandled(true);
    }
}
