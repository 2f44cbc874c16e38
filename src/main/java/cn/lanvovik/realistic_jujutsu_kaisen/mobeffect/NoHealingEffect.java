/*
 * Declares a harmful effect that sets only its category and colour and adds no per-tick code.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 禁愈之伤
public class NoHealingEffect extends MobEffect {
	public NoHealingEffect() {
		super(MobEffectCategory.HARMFUL, 0x3A3A00); // 深橄榄色，区别于切裂
	}
}
