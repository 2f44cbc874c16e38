/*
 * Client tick listener: each queued press of the mimic key becomes one ChaosMimicRequestPacket to
 * the server. Nothing else happens on the client side here.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosMimicRequestPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends one mimic toggle request per press; the server answers with the selection screen. */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class ChaosMimicKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase of each client tick is handled, so the key is drained once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The loop runs once per stored click, so a press is never lost when several land between
        // ticks.
        while (ChaosMimicKeybinds.MIMIC.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new ChaosMimicRequestPacket());
        }
    }
}
