/*
 * Declares a beneficial effect with just a category and packed RGB colour, and no behaviour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class SoulPerceptionEffect extends MobEffect {
	public SoulPerceptionEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x9ACD32);
	}
}
