/*
 * Declares a beneficial effect that stays inert: the duration check answers false for every value,
 * and the action body is empty anyway.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

// 高频震动效果
public class HighFrequencyVibrationEffect extends MobEffect {
	public HighFrequencyVibrationEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFF3300); // 橙红色，呼应震动威力
	}

	// 无Tick效果，纯Buff
	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
	}

	// 从不触发Tick
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}
}
