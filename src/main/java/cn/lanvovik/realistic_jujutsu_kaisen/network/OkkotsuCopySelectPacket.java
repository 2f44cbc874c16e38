/*
 * Sends the id of the chosen technique from the client to the server, where
 * OkkotsuExpansionHandler.onCopySelected receives it together with the sending player. The id
 * travels as a raw double, the same type the menu entries carry, and this class does not check it
 * against the offered list.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.OkkotsuExpansionHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: player selected a technique from the copy menu. */
public class OkkotsuCopySelectPacket {
    public final double techniqueId;

    public OkkotsuCopySelectPacket(double techniqueId) {
        this.techniqueId = techniqueId;
    }

    public static void encode(OkkotsuCopySelectPacket msg, FriendlyByteBuf buf) {
        buf.writeDouble(msg.techniqueId);
    }

    public static OkkotsuCopySelectPacket decode(FriendlyByteBuf buf) {
        return new OkkotsuCopySelectPacket(buf.readDouble());
    }

    public static void handle(OkkotsuCopySelectPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Runs on the server main thread. getSender is null unless a connected server player sent
        // the packet, and in that case the selection is dropped.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                OkkotsuExpansionHandler
                    .onCopySelected(player, msg.techniqueId);
            }
        });
        context.setPacketHandled(true);
    }
}
