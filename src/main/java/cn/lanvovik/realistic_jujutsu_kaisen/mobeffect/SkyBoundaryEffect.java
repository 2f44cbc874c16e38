/*
 * Declares a beneficial effect with only its category and packed RGB colour, and no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 天域
public class SkyBoundaryEffect extends MobEffect {
	public SkyBoundaryEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x4B2E83);
	}
}
