/*
 * When a BakaCirnoEntity is hurt by another entity, picks one of LINES at random and sends it with
 * a fixed prefix as a chat message to each server player in a box grown by 32.0 around the entity.
 * A level check skips the work on the client side, so the message goes out only from the server.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BakaCirnoEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class BakaCirnoHandler {
	private static final String[] LINES = {
			"好痛。",
			"别打啦，别打啦。",
			"我是无敌的。",
			"哈哈，你打不死我。"
	};

	private BakaCirnoHandler() {
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof BakaCirnoEntity cirno)) {
			return;
		}
		if (cirno.m_9236_().f_46443_) {
			return;
		}

		Entity attacker = event.getSource().m_7639_();
		// No line is sent for damage without an attacking entity or for self-inflicted damage.
		if (attacker == null || attacker == cirno) {
			return;
		}

		// The index is bounded by LINES.length, so lines can be added or removed without changing
		// this code.
		String line = LINES[cirno.m_217043_().m_188503_(LINES.length)];
		Component message = Component.m_237113_("笨蛋⑨：" + line);
		for (ServerPlayer nearby : cirno.m_9236_().m_45976_(ServerPlayer.class, cirno.m_20191_().m_82400_(32.0))) {
			nearby.m_213846_(message);
		}
	}
}
