/*
 * Declares a harmful effect holding only a category and packed colour, with no tick logic.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 宿傩冷却标记
public class SukunaCooldownEffect extends MobEffect {
	public SukunaCooldownEffect() {
		super(MobEffectCategory.HARMFUL, 0x808080);
	}
}
