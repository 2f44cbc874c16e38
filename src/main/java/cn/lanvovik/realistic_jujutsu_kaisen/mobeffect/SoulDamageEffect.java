/*
 * A harmful effect defined solely by its category and packed colour, with no tick logic.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 灵魂负伤
public class SoulDamageEffect extends MobEffect {
	public SoulDamageEffect() {
		super(MobEffectCategory.HARMFUL, 0x4B0082);
	}
}
