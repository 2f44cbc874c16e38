/*
 * Turns presses of the three Chaos Harmony key mappings into packets sent to the server, checked
 * once per client tick. Each key maps to its own ChaosHarmonyPacket action code. The mappings are
 * the shared instances held by ChaosHarmonyKeybinds, which must be registered before they can
 * report presses.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class ChaosHarmonyKeyHandler {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire at both START and END, so returning on START keeps the keys from being
        // polled twice per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Each loop calls m_90859_ until it returns false and sends one packet per true result,
        // checking toggle, teleport and erase in that order.
        while (ChaosHarmonyKeybinds.TOGGLE_PSEUDO_CREATIVE.get().m_90859_()) {
            // Each key sends its own action.
            NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(ChaosHarmonyPacket.TOGGLE_PSEUDO_CREATIVE));
        }
        while (ChaosHarmonyKeybinds.TELEPORT.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(ChaosHarmonyPacket.TELEPORT));
        }
        while (ChaosHarmonyKeybinds.ERASE_IN_SIGHT.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new ChaosHarmonyPacket(ChaosHarmonyPacket.ERASE_IN_SIGHT));
        }
    }
}
