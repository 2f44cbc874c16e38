/*
 * Each client tick, while SukunaPossessionClientState.possessed is set, swallows attack and use
 * clicks and clears movement key states and input fields. This happens in both tick phases. In the
 * END phase only, every queued press of the possession key sends one SukunaPossessionPacket to the
 * server. The possession key itself is never blocked, so it can still toggle.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.SukunaPossessionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", value = Dist.CLIENT)
public class SukunaPossessionKeyHandler {

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		// 快速锁定：客户端只要看到本地玩家被附身就立即吃掉输入
		if (SukunaPossessionClientState.possessed) {
			lockInput(mc);
		}
		if (event.phase != TickEvent.Phase.END) return;
		// 每次按键点击发送一次附身切换包
		while (SukunaPossessionKeybinds.POSSESS.get().m_90859_()) {
			NetworkHandler.CHANNEL.sendToServer(new SukunaPossessionPacket());
		}
	}

	/** 吃掉攻击/使用按键的点击，并清空所有移动输入。 */
	private static void lockInput(Minecraft mc) {
		LocalPlayer player = mc.f_91074_;
		// Without a local player there is nothing to lock.
		if (player == null) return;
		Options opt = mc.f_91066_;
		// Each call drains one pending click, so the queued attack or use press is thrown away
		// instead of acted on.
		if (opt.f_92096_ != null) opt.f_92096_.m_90859_();
		if (opt.f_92095_ != null) opt.f_92095_.m_90859_();
		// Release the movement mappings so the player tick does not rebuild input from held keys.
		opt.f_92085_.m_7249_(false);
		opt.f_92086_.m_7249_(false);
		opt.f_92087_.m_7249_(false);
		opt.f_92088_.m_7249_(false);
		opt.f_92089_.m_7249_(false);
		opt.f_92090_.m_7249_(false);
		opt.f_92091_.m_7249_(false);
		// The player's input fields are cleared as well as the key mappings, in case input was
		// already built for this tick.
		if (player.f_108618_ != null) {
			player.f_108618_.f_108568_ = false;
			player.f_108618_.f_108569_ = false;
			player.f_108618_.f_108570_ = false;
			player.f_108618_.f_108571_ = false;
			player.f_108618_.f_108572_ = false;
			player.f_108618_.f_108573_ = false;
		}
		// 同时把移动向量强制归零
		player.f_20900_ = 0;
		player.f_20901_ = 0;
		player.f_20902_ = 0;
	}
}
