/*
 * Declares a beneficial effect with only a category and a packed RGB colour, and no tick logic.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class MicroSlashEffect extends MobEffect {
	public MicroSlashEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xC0C8D0);
	}
}
