/*
 * Declares a beneficial effect that scales two attributes through MULTIPLY_TOTAL modifiers. On
 * every even duration value, it also sends one particle each of PARTICLE_THUNDER_YELLOW and
 * PARTICLE_THUNDER_YELLOW_MINI around the entity's body centre on a ServerLevel.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * 亚光效果：
 * - 移动速度提升30%，攻击速度提升20%
 * - 每 2 tick 在自身周围生成黄色雷电粒子
 */
public class SubLightEffect extends MobEffect {
	private static final String MOVEMENT_SPEED_UUID = "e6b2f4a1-9c3d-4f8a-b1e7-2d5c0a9f3b81";
	private static final String ATTACK_SPEED_UUID = "f7c3a5b2-0d4e-4a9b-c2f8-3e6d1b0a4c92";

	public SubLightEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFFD700);
		m_19472_(Attributes.f_22279_, MOVEMENT_SPEED_UUID, 0.3, AttributeModifier.Operation.MULTIPLY_TOTAL);
		m_19472_(Attributes.f_22283_, ATTACK_SPEED_UUID, 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// This is true for 0 and every other even value, so the spawn runs on alternating duration
		// values.
		return duration % 2 == 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		// Nothing is sent unless the level is a ServerLevel; unlike SpeedForceEffect, no state is
		// kept between calls, so each burst is independent of the last.
		if (entity.m_9236_() instanceof ServerLevel server) {
			// The height is m_20186_ plus half of m_20206_; spread and vert are half of m_20205_
			// and half of m_20206_, and both calls pass them after the 1.
			double cx = entity.m_20185_(), cy = entity.m_20186_() + entity.m_20206_() * 0.5, cz = entity.m_20189_();
			double spread = entity.m_20205_() * 0.5, vert = entity.m_20206_() * 0.5;
			var particle = JujutsucraftsModParticleTypes.PARTICLE_THUNDER_YELLOW.get();
			server.m_8767_(particle, cx, cy, cz, 1, spread, vert, spread, 0.02);

			var miniparticle = JujutsucraftsModParticleTypes.PARTICLE_THUNDER_YELLOW_MINI.get();
			server.m_8767_(miniparticle, cx, cy, cz, 1, spread, vert, spread, 0.02);
		}
	}
}
