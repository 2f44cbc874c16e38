/*
 * Client request carrying an integer change, applied on the server's main thread to the sending
 * player through CursedOutputHandler.adjust.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedOutputHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S — adjusts the sender's cursed output by a delta. */
public class CursedOutputPacket {

    /**
     * An int, so it may be negative as well as positive; it reaches adjust exactly as the client
     * sent it.
     */
    private final int delta;

    public CursedOutputPacket(int delta) { this.delta = delta; }

    public static void encode(CursedOutputPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.delta);
    }

    public static CursedOutputPacket decode(FriendlyByteBuf buf) {
        return new CursedOutputPacket(buf.m_130242_());
    }

    public static void handle(CursedOutputPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender, as for a packet not tied to a player connection, leaves the output
            // untouched.
            if (player != null) {
                CursedOutputHandler.adjust(player, msg.delta);
            }
        });
        context.setPacketHandled(true);
    }
}
