/*
 * Sends one rule index from the client to the server. There ChaosLawHandler.toggleRule receives
 * the index together with the sending player on the main thread.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosLawHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C->S: Player toggled one rule in the ChaosLawScreen.
 */
public class ChaosLawTogglePacket {

    public final int ruleIndex;

    public ChaosLawTogglePacket(int ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public static void encode(ChaosLawTogglePacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.ruleIndex);
    }

    public static ChaosLawTogglePacket decode(FriendlyByteBuf buf) {
        return new ChaosLawTogglePacket(buf.m_130242_());
    }

    /**
     * A request without a sending player is dropped inside the task, but setPacketHandled below
     * still marks the packet handled.
     */
    public static void handle(ChaosLawTogglePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) ChaosLawHandler.toggleRule(player, msg.ruleIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
