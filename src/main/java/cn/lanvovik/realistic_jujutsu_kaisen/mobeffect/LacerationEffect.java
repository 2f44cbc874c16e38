/*
 * Declares a harmful effect that, whenever its remaining duration is a positive multiple of 60,
 * deals one hundredth of the entity's m_21233_() value through m_6469_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

// 裂创（切裂）：持续伤害
public class LacerationEffect extends MobEffect {
	// 每次持续伤害为最大生命值的 1%
	private static final float HEALTH_FRACTION = 0.01f;

	public LacerationEffect() {
		super(MobEffectCategory.HARMFUL, 0xB22222); // 深红色，标识切裂
	}

	// 每 60 tick（3 秒）触发一次持续伤害
	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// Zero is excluded, so for example 180, 120 and 60 pass, while 0 and 59 do not.
		return duration > 0 && duration % 60 == 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		// Returns before any damage when the level's f_46443_ flag is set, so damage is dealt only
		// where that flag is false.
		if (entity.m_9236_().f_46443_) return;
		// If m_21233_() returns 20, the amount is 0.2; the amplifier is ignored, so every level
		// hits equally hard.
		float damage = entity.m_21233_() * HEALTH_FRACTION;
		entity.m_6469_(entity.m_269291_().m_269425_(), damage);
	}
}
