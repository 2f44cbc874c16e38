/*
 * Sends one flag change to the server as a numeric type plus the wanted value, and the server
 * answers with a fresh snapshot of all three flags. AutomationHandler.setEnabled reports whether
 * the change took. Only a refused request to turn auto reverse on produces the locked message. The
 * snapshot goes out either way, so the screen drops a toggle the server rejected.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.AutomationHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client -> Server: the Advanced Automation screen changed one toggle. The reply
 * ({@link AutomationStatePacket}) carries the full state so the screen re-syncs.
 */
public class AutomationTogglePacket {

    /** Which automation flag the toggle refers to. */
    public final int type;
    /** The requested on/off value. */
    public final boolean value;

    public AutomationTogglePacket(int type, boolean value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Type is written before value, and decode reads them back in that same order.
     */
    public static void encode(AutomationTogglePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.type);
        buf.writeBoolean(msg.value);
    }

    public static AutomationTogglePacket decode(FriendlyByteBuf buf) {
        return new AutomationTogglePacket(buf.m_130242_(), buf.readBoolean());
    }

    public static void handle(AutomationTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // A false result means setEnabled refused the change. For example, type
            // TYPE_AUTO_REVERSE with value true and applied false gives the locked message, while
            // a refused disable or a refusal for another type sends no message.
            boolean applied = AutomationHandler.setEnabled(player, msg.type, msg.value);
            if (!applied && msg.type == AutomationHandler.TYPE_AUTO_REVERSE && msg.value) {
                player.m_5661_(Component.m_237115_("jujutsu.message.rjjk_auto_reverse_locked"), true);
            }
            // Each flag is read back after the change, so the reply shows what the server kept
            // rather than what the client asked for.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new AutomationStatePacket(
                            AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_REVERSE),
                            AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_EXTENSION),
                            AutomationHandler.isEnabled(player, AutomationHandler.TYPE_AUTO_COUNTER)));
        });
        context.setPacketHandled(true);
    }
}
