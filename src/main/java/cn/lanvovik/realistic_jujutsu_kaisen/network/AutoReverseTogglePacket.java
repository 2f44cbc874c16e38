/*
 * Encode writes nothing and decode just builds a fresh instance, so the packet's meaning lies only
 * in its arrival. The server handler reads the sender's current flag from
 * AutoReverseTechniqueHandler and flips it. Turning the flag off always goes through, while
 * turning it on is gated by hasHighGrade.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.AutoReverseTechniqueHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: toggles the automatic reverse technique. Enabling is only
 * allowed when the player owns a high-grade technique; otherwise a short
 * localized message is sent back.
 */
public class AutoReverseTogglePacket {

    public AutoReverseTogglePacket() {
    }

    public static void encode(AutoReverseTogglePacket msg, FriendlyByteBuf buf) {
    }

    public static AutoReverseTogglePacket decode(FriendlyByteBuf buf) {
        return new AutoReverseTogglePacket();
    }

    /**
     * The work runs on the server's main thread through enqueueWork. Each of the three branches
     * ends by passing the player a message-key component for off, locked or on, so a sender always
     * gets feedback.
     */
    public static void handle(AutoReverseTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending player there is no flag to read or flip, so the task ends here.
            if (player == null) return;
            if (AutoReverseTechniqueHandler.isEnabled(player)) {
                AutoReverseTechniqueHandler.setEnabled(player, false);
                player.m_5661_(Component.m_237115_("jujutsu.message.rjjk_auto_reverse_off"), true);
            } else if (!AutoReverseTechniqueHandler.hasHighGrade(player)) {
                player.m_5661_(Component.m_237115_("jujutsu.message.rjjk_auto_reverse_locked"), true);
            } else {
                AutoReverseTechniqueHandler.setEnabled(player, true);
                player.m_5661_(Component.m_237115_("jujutsu.message.rjjk_auto_reverse_on"), true);
            }
        });
        // This sits outside the queued task, so the packet is marked handled at once on the
        // network thread, before the toggle itself runs.
        context.setPacketHandled(true);
    }
}
