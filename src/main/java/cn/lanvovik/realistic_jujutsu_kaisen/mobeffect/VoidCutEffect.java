/*
 * Declares a harmful effect that, on every check and only where the level's f_46443_ flag is
 * false, passes zeros to m_20334_ and sets f_19864_. For a Mob, it also calls m_21557_(true) and
 * m_26573_() on the object from m_21573_().
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// 虚空斩：每tick冻结目标移动，怪物同时禁用AI
public class VoidCutEffect extends MobEffect {
	public VoidCutEffect() {
		super(MobEffectCategory.HARMFUL, 0x2A0A4A);
	}

	@Override
	public void m_6742_(LivingEntity entity, int amplifier) {
		if (entity.m_9236_().f_46443_) return;
		// 每tick强制归零速度，锁定空中
		entity.m_20334_(0.0, 0.0, 0.0);
		// 标记速度已变更，需同步给客户端
		entity.f_19864_ = true;
		// 怪物：禁用AI
		if (entity instanceof Mob mob) {
			mob.m_21557_(true); // 强制停止所有AI逻辑（行走、寻路、攻击等）
			mob.m_21573_().m_26573_(); // 停止原有移动目标
		}
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		// Answering true for any duration makes the zeroing and the Mob calls repeat on each check
		// instead of happening once.
		return true; // 每tick触发，保证实时抑制
	}
}
