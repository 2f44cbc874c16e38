/*
 * Client-side tick listener that sends one empty IncarnationTransformPacket for every queued press
 * of the incarnation key. The transformation itself happens on the server.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.IncarnationTransformPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends one incarnation request per press. */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class IncarnationTransformKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, giving one poll per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Repeats while clicks remain queued, sending exactly as many packets as there were
        // presses.
        while (IncarnationTransformKeybinds.INCARNATE.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new IncarnationTransformPacket());
        }
    }
}
