/*
 * Sends one repair request to the server once the repair key has been held for 40 consecutive
 * client ticks. holdTicks counts up while the key is down, and sent blocks repeats. Releasing the
 * key resets both, so each press-and-hold sends at most one packet.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.MeltdownRepairPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class MeltdownRepairKeyHandler {

    private static final int HOLD_TICKS = 40; // ~2 seconds
    private static int holdTicks = 0;
    private static boolean sent = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in two phases, and acting only on END counts each tick once.
        if (event.phase != TickEvent.Phase.END) return;

        if (MeltdownRepairKeybinds.REPAIR.get().m_90857_()) {
            holdTicks++;
            // Example: the 40th held tick sends the packet; ticks 41 and on only keep counting
            // until release.
            if (holdTicks >= HOLD_TICKS && !sent) {
                sent = true;
                NetworkHandler.CHANNEL.sendToServer(new MeltdownRepairPacket());
            }
        } else {
            holdTicks = 0;
            sent = false;
        }
    }
}
