/*
 * Holds only a beneficial category and a packed RGB colour, and adds no tick behaviour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class LavaEruptionEffect extends MobEffect {
	public LavaEruptionEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x8B1A1A);
	}
}
