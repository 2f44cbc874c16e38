/*
 * Declares a beneficial effect with just a category and packed RGB colour, and no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class WarriorAwakeningEffect extends MobEffect {
	public WarriorAwakeningEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xB22222);
	}
}
