/*
 * Tells a client to open the Chaos Mimic screen; the message has no fields, so encode writes
 * nothing and decode just builds a new instance.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.ChaosMimicScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S→C: opens the Chaos Mimic screen. */
public class ChaosMimicOpenPacket {

    public ChaosMimicOpenPacket() {
    }

    public static void encode(ChaosMimicOpenPacket msg, FriendlyByteBuf buf) {
    }

    public static ChaosMimicOpenPacket decode(FriendlyByteBuf buf) {
        return new ChaosMimicOpenPacket();
    }

    public static void handle(ChaosMimicOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs ChaosMimicScreen.open only on the client dist, and the nested lambda
        // keeps that client class from being touched on any other dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ChaosMimicScreen.open()));
        ctx.get().setPacketHandled(true);
    }
}
