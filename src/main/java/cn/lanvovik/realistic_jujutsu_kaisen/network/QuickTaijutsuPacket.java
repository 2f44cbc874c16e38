/*
 * Sends a set of pressed-button flags from the client to the server and hands it, with the sending
 * player, to QuickTaijutsuHandler.handleInput. The value travels as one byte, so only eight flags
 * fit.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.QuickTaijutsuHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: quick taijutsu input, carrying the pressed button bits as one unsigned byte. */
public class QuickTaijutsuPacket {

    private final int buttons;

    public QuickTaijutsuPacket(int buttons) {
        this.buttons = buttons;
    }

    public static void encode(QuickTaijutsuPacket msg, FriendlyByteBuf buf) {
        // Masking keeps only the low 8 bits: buttons 0x1FF is written as 0xFF, so any flag above
        // bit 7 is lost.
        buf.writeByte(msg.buttons & 0xFF);
    }

    public static QuickTaijutsuPacket decode(FriendlyByteBuf buf) {
        // Read back unsigned, so the decoded value always lies in 0 to 255. For example, the byte
        // 0xFF becomes 255 rather than -1.
        return new QuickTaijutsuPacket(buf.readUnsignedByte());
    }

    public static void handle(QuickTaijutsuPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The handler runs on the server main thread, and input whose sender is null is ignored.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                QuickTaijutsuHandler
                    .handleInput(player, msg.buttons);
            }
        });
        context.setPacketHandled(true);
    }
}
