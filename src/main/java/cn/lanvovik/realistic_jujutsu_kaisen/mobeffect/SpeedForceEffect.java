/*
 * Declares a beneficial effect that raises two attributes through MULTIPLY_TOTAL modifiers and, on
 * even duration values, draws a particle trail on a ServerLevel. Each call reads the point stored
 * in the entity's persistent data, spawns particles along the line from there to the body centre,
 * and then overwrites that point, so consecutive calls join into one trail.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

// 速度力量：移动速度+30%、攻击速度+20%，并沿移动轨迹生成闪电粒子
public class SpeedForceEffect extends MobEffect {
	// 属性修饰UUID
	private static final String MOVEMENT_SPEED_UUID = "b7f4c1d2-3a58-4e69-8f01-2c9b6d4e7a10";
	private static final String ATTACK_SPEED_UUID = "c8e5d2f3-4b69-5f7a-9012-3d0c7e5f8b21";

	// 轨迹追踪状态键（实体持久化NBT，记录上一粒子生成位置，使轨迹连续）
	private static final String LAST_X = "rjjk_sf_px";
	/**
	 * The three keys are always written together at the end of m_6742_, so the presence of LAST_X
	 * is taken to mean LAST_Y and LAST_Z exist too; nothing in this class removes them.
	 */
	private static final String LAST_Y = "rjjk_sf_py";
	private static final String LAST_Z = "rjjk_sf_pz";

	public SpeedForceEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFF3300); // 橙红色
		m_19472_(
				Attributes.f_22279_, // 属性类型
				MOVEMENT_SPEED_UUID,
				0.3,
				AttributeModifier.Operation.MULTIPLY_TOTAL // 叠加逻辑
		);
		m_19472_(
				Attributes.f_22283_,
				ATTACK_SPEED_UUID,
				0.2,
				AttributeModifier.Operation.MULTIPLY_TOTAL
		);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return duration % 2 == 0;
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		if (!(entity.m_9236_() instanceof ServerLevel server)) return;

		double cx = entity.m_20185_(), cy = entity.m_20186_() + entity.m_20206_() * 0.5, cz = entity.m_20189_();
		double spread = entity.m_20205_() * 0.5, vert = entity.m_20206_() * 0.5;

		CompoundTag nbt = entity.getPersistentData();
		if (nbt.m_128441_(LAST_X)) {
			double lx = nbt.m_128459_(LAST_X), ly = nbt.m_128459_(LAST_Y), lz = nbt.m_128459_(LAST_Z);
			double dx = cx - lx, dy = cy - ly, dz = cz - lz;
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// This places about one point per 0.4 of distance, clamped to 1..10: a distance of 1.0
			// gives floor(2.5) = 2, a distance of 0.1 still gives 1, and a distance of 10 would
			// give 25 but is capped at 10.
			int steps = Math.max(1, (int) Math.floor(dist / 0.4));
			steps = Math.min(steps, 10); // 上限，防止极快移动粒子爆炸
			// Because i starts at 1, f runs from 1/steps up to exactly 1, so the stored point gets
			// no new particle and the last particle lands on the current centre.
			for (int i = 1; i <= steps; i++) {
				double f = (double) i / steps;
				server.m_8767_((SimpleParticleType) ModParticles.SPEED_FORCE_LIGHTNING.get(),
						lx + dx * f, ly + dy * f, lz + dz * f,
						1, spread * 0.5, vert * 0.5, spread * 0.5, 0.0);
			}
		} else {
			// When no point has been stored yet, there is nothing to join, so a single burst is
			// sent at the centre with the full spread and 0.02.
			server.m_8767_((SimpleParticleType) ModParticles.SPEED_FORCE_LIGHTNING.get(),
					cx, cy, cz, 2, spread, vert, spread, 0.02);
		}
		nbt.m_128347_(LAST_X, cx);
		nbt.m_128347_(LAST_Y, cy);
		nbt.m_128347_(LAST_Z, cz);
	}

}
