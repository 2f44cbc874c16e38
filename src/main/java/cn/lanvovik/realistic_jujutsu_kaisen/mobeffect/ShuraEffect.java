/*
 * Declares a beneficial effect that scales one attribute through a single MULTIPLY_TOTAL modifier
 * registered in its constructor.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

// 修罗：攻击力提升10%
public class ShuraEffect extends MobEffect {
	/**
	 * This is static and constant, so every instance registers the modifier under the same UUID
	 * string.
	 */
	private static final String ATTACK_DAMAGE_UUID = "a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d";

	/**
	 * MULTIPLY_TOTAL multiplies the final value by 1 plus the amount, so 0.1 turns a total of 10
	 * into 11.
	 */
	public ShuraEffect() {
		super(MobEffectCategory.BENEFICIAL, 0x8B0000); // 深红色，呼应修罗凶戾主题
		// 攻击伤害+10%（叠加方式：MULTIPLY_TOTAL，基于总值的乘法）
		m_19472_(Attributes.f_22281_,
				ATTACK_DAMAGE_UUID,
				0.1, // 10%加成
				AttributeModifier.Operation.MULTIPLY_TOTAL);
	}
}
