/*
 * Declares a harmful effect with a packed colour and no code of its own beyond its constructor.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

// 瘫痪效果
public class ParalysisEffect extends MobEffect {
	public ParalysisEffect() {
		super(MobEffectCategory.HARMFUL, 0x8A2BE2); // 蓝紫色
	}
}
