/*
 * Sends one TechniqueExpansionPacket to the server for each click of the TOGGLE key, checked at
 * the end of each client tick while f_91074_ is set. While SukunaPossessionClientState.possessed
 * holds, a click is consumed and dropped instead.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueExpansionPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class TechniqueExpansionKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        if (SukunaPossessionClientState.possessed) {
            // Consumes one pending click per tick without sending it.
            TechniqueExpansionKeybinds.TOGGLE.get().m_90859_();
            return;
        }

        // Looping drains every click queued this tick, so two quick presses send two packets.
        while (TechniqueExpansionKeybinds.TOGGLE.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
        }
    }
}
