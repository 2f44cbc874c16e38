/*
 * Declares a harmful effect with a packed colour and no code of its own beyond that.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 极限扩散
public class LimitDiffusionEffect extends MobEffect {
	public LimitDiffusionEffect() {
		super(MobEffectCategory.HARMFUL, 0x87CEEB);
	}
}
