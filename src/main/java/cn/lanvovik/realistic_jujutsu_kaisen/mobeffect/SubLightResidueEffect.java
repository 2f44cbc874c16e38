/*
 * Declares a beneficial effect with only its category and packed RGB colour, and no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 亚光残留效果
 */
public class SubLightResidueEffect extends MobEffect {
	public SubLightResidueEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xE0E0E0);
	}
}
