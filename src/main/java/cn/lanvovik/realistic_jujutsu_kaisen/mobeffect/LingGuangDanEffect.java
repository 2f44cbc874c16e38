/*
 * A beneficial effect defined only by its category and packed colour; it overrides nothing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 灵光丹效果
 */
public class LingGuangDanEffect extends MobEffect {
	public LingGuangDanEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xADFF2F);
	}
}
