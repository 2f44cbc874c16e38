/*
 * On each client tick, turns presses of the two cursed-output keys into CursedOutputPacket
 * messages to the server: +5 for INCREASE and -5 for DECREASE.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.CursedOutputPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class CursedOutputKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Sends nothing while there is no local player.
        if (mc.f_91074_ == null) return;

        // The loop handles every press m_90859_ still reports, so three quick taps in one tick
        // send three packets, a total change of +15.
        while (CursedOutputKeybinds.INCREASE.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new CursedOutputPacket(5));
        }
        while (CursedOutputKeybinds.DECREASE.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new CursedOutputPacket(-5));
        }
    }
}
