/*
 * Declares a beneficial effect whose constructor sets its category and colour and nothing more.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class NaturalEchoEffect extends MobEffect {
	public NaturalEchoEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x2E7D32);
	}
}
