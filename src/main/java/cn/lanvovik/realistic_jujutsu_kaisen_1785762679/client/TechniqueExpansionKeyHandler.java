/*
 * In the END phase, with a local player present, each queued press of the toggle key sends one
 * TechniqueExpansionPacket. While possessed, it drains one pending click per tick and sends
 * nothing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.TechniqueExpansionPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", value = Dist.CLIENT)
public class TechniqueExpansionKeyHandler {

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) return;
		if (SukunaPossessionClientState.possessed) {
			// Draining here discards presses made during possession, so they are not queued to
			// fire once it ends.
			TechniqueExpansionKeybinds.TOGGLE.get().m_90859_();
			return;
		}
		while (TechniqueExpansionKeybinds.TOGGLE.get().m_90859_()) {
			NetworkHandler.CHANNEL.sendToServer(new TechniqueExpansionPacket());
		}
	}
}
