/*
 * Declares a harmful effect whose colour and damage source are chosen by the code that builds it.
 * Whenever the duration is a positive multiple of 20, it deals 20 plus 5 per amplifier level, with
 * the hit applied only where the level's f_46443_ flag is false.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import java.util.function.BiFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

// 瘟疫：每 20 tick 造成一次伤害，伤害来源由外部提供
public class PlagueDiseaseEffect extends MobEffect {
	/**
	 * Applied to the afflicted entity and the amplifier on each damaging call; it must not be
	 * null, because the constructor stores it without checking.
	 */
	private final BiFunction<LivingEntity, Integer, DamageSource> damageFactory;

	public PlagueDiseaseEffect(int color, BiFunction<LivingEntity, Integer, DamageSource> damageFactory) {
		super(MobEffectCategory.HARMFUL, color);
		this.damageFactory = damageFactory;
	}

	// 每 20 tick 触发一次
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return duration > 0 && duration % 20 == 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		if (entity.m_9236_().f_46443_) return;
		// 基础伤害 20，每级增加 5
		float damage = 20.0f + amplifier * 5.0f;
		// Amplifier 0 gives 20 and amplifier 2 gives 30; the factory is applied again on every
		// hit.
		entity.m_6469_(damageFactory.apply(entity, amplifier), damage);
	}
}
