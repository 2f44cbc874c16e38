/*
 * Declares a beneficial effect whose constructor sets only its category and packed colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 世界屏障
public class WorldBarrierEffect extends MobEffect {
	public WorldBarrierEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xFFD700);
	}
}
