/*
 * A plain beneficial effect: the constructor sets its category and packed colour, and no other
 * code runs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ItadoriAngerEffect extends MobEffect {
	public ItadoriAngerEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFF3300); // 橙红色
	}
}
