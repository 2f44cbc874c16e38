/*
 * Declares a beneficial effect that sets only its category and packed colour, with no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SpiritForestPraiseEffect extends MobEffect {
	public SpiritForestPraiseEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x2FA02F);
	}
}
