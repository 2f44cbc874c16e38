/*
 * Declares a neutral effect with a packed colour and no overrides, so it adds no per-tick code.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 技能冷却标记
public class SkillCooldownIndicatorEffect extends MobEffect {
	public SkillCooldownIndicatorEffect() {
		super(MobEffectCategory.NEUTRAL, 0x66AADD);
	}
}
