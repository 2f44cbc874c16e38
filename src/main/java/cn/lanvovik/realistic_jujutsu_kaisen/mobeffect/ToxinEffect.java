/*
 * Declares a harmful effect that, whenever its remaining duration is a positive multiple of 40,
 * deals one hundredth of the entity's m_21233_() value through m_6469_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

// 毒素：每 2 秒削减最大生命值的 1%
public class ToxinEffect extends MobEffect {
	// 每次持续伤害为最大生命值的 1%
	private static final float HEALTH_FRACTION = 0.01f;

	public ToxinEffect() {
		super(MobEffectCategory.HARMFUL, 0x2E8B57); // 深绿色，标识毒素
	}

	// 每 2 秒触发一次持续伤害
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// For example, 80 and 40 pass, while 0 and 39 do not.
		return duration > 0 && duration % 40 == 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		// Returns before damage when the level's f_46443_ flag is set.
		if (entity.m_9236_().f_46443_) return;
		// If m_21233_() returns 50, each hit is 0.5, whatever the amplifier.
		float damage = entity.m_21233_() * HEALTH_FRACTION;
		entity.m_6469_(entity.m_269291_().m_269425_(), damage);
	}
}
