/*
 * Server-to-client message holding only an entity id; the client passes it to
 * KashimoShojoDialogueScreen.open.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoDialogueScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C — opens the Shojo dialogue screen. */
public class KashimoShojoOfferPacket {

    public final int entityId;

    public KashimoShojoOfferPacket(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(KashimoShojoOfferPacket msg, FriendlyByteBuf buf) {
        // Written as a full int, the same way KashimoShojoChoicePacket and
        // KashimoShojoActionPacket write the entity id they send back.
        buf.writeInt(msg.entityId);
    }

    public static KashimoShojoOfferPacket decode(FriendlyByteBuf buf) {
        return new KashimoShojoOfferPacket(buf.readInt());
    }

    public static void handle(KashimoShojoOfferPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                        KashimoShojoDialogueScreen.open(msg.entityId)));
        ctx.get().setPacketHandled(true);
    }
}
