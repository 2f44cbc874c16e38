/*
 * A beneficial effect holding just its category and packed RGB colour, with no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class OceanMightEffect extends MobEffect {
	public OceanMightEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x1B3A5B);
	}
}
