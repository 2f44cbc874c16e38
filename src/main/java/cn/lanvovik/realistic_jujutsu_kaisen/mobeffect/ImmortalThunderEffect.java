/*
 * Declares a beneficial effect with no overrides, carrying only its category and packed RGB
 * colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 大日如来天雷
public class ImmortalThunderEffect extends MobEffect {
	public ImmortalThunderEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFFE100); // 金色天雷主题
	}
}
