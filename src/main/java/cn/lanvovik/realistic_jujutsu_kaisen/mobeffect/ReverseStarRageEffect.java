/*
 * A neutral effect with only a category and packed colour, and no behaviour in this class.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 反向星忿：效果印记
public class ReverseStarRageEffect extends MobEffect {
	public ReverseStarRageEffect() {
		super(MobEffectCategory.NEUTRAL, 0x6E2FB0);
	}
}
