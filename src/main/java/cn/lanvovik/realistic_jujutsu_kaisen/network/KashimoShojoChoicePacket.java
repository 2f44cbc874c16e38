/*
 * Sends an entity id and an integer choice from client to server, where
 * KashimoShojoHandler.applyChoice receives them together with the sending player on the main
 * thread. Both values are written as four-byte ints in the same order decode reads them.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.KashimoShojoHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S — the player's dialogue choice for a Shojo entity. */
public class KashimoShojoChoicePacket {

    public final int entityId;
    /**
     * The range and meaning of choice are left to applyChoice; this packet does not check them.
     */
    public final int choice;

    public KashimoShojoChoicePacket(int entityId, int choice) {
        this.entityId = entityId;
        this.choice   = choice;
    }

    public static void encode(KashimoShojoChoicePacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.writeInt(msg.choice);
    }

    public static KashimoShojoChoicePacket decode(FriendlyByteBuf buf) {
        return new KashimoShojoChoicePacket(buf.readInt(), buf.readInt());
    }

    public static void handle(KashimoShojoChoicePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp != null) KashimoShojoHandler.applyChoice(sp, msg.entityId, msg.choice);
        });
        ctx.get().setPacketHandled(true);
    }
}
