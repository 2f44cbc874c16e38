/*
 * Each living-entity tick, for entities whose slowness amplifier is at least 99, removes the
 * reverse cursed technique effect and resets the PRESS_M persistent flag, so the reverse technique
 * cannot stay active while the entity remains in that state.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 无下限术式：防御反转术式。
 * 受无下限影响（缓慢等级 ≥ 99）的实体，其反转术式效果会被移除，
 * 同时清除 PRESS_M 标记。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class VoidReverseTechniqueHandler {

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;
		LivingEntity entity = event.getEntity();

		// 仅当实体受无下限影响时，才拒绝反转效果
		if (!isAffectedByUnlimitedVoid(entity)) return;

		// 移除反转术式效果，并清除 PRESS_M 标记
		if (entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
			entity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		}
		// The flag is written false on every tick the entity stays affected, even when there was
		// no reverse effect to remove.
		entity.getPersistentData().m_128379_("PRESS_M", false);
	}

	/**
	 * 检查实体是否受无下限影响（缓慢效果等级 ≥ 99）
	 */
	public static boolean isAffectedByUnlimitedVoid(LivingEntity entity) {
		MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
		// An entity with no slowness instance at all is never treated as affected.
		return slow != null && slow.m_19564_() >= 99;
	}
}
