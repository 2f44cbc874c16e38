/*
 * At the end of each client tick, polls the curtain toggle and settings keys and sends one packet
 * per press: CurtainTogglePacket for TOGGLE and CurtainSettingsRequestPacket for SETTINGS. Unlike
 * CursedOutputKeyHandler, it does not first check for a local player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainSettingsRequestPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class CurtainKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Each press counts on its own, so two presses in one tick send two toggle packets.
        while (CurtainKeybinds.TOGGLE.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new CurtainTogglePacket());
        }
        // Settings presses only send a request packet; no screen is opened from here.
        while (CurtainKeybinds.SETTINGS.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new CurtainSettingsRequestPacket());
        }
    }
}
