/*
 * Declares a beneficial effect whose constructor sets only its category and colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class VastOceanOverturnEffect extends MobEffect {
	public VastOceanOverturnEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x1C4E7A);
	}
}
