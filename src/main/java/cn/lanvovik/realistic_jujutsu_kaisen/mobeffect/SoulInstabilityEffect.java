/*
 * Declares a harmful effect that registers two MULTIPLY_TOTAL modifiers of -0.05, one on
 * Attributes.f_22276_ and one on Attributes.f_22284_, each keyed by its own constant UUID string.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class SoulInstabilityEffect extends MobEffect {
	private static final String MAX_HEALTH_UUID = "3f1c9a24-6d7b-4e2a-9c50-1b8e2f6a4d37";
	private static final String ARMOR_UUID = "8a2d4c16-5e9f-4b73-a1d2-6c0f3e7b9a48";

	public SoulInstabilityEffect() {
		super(MobEffectCategory.HARMFUL, 0x6A2B8F);

		// Under MULTIPLY_TOTAL, -0.05 scales the total by 0.95, so 20 becomes 19.
		m_19472_(Attributes.f_22276_,
				MAX_HEALTH_UUID,
				-0.05,  // 5% 减益
				AttributeModifier.Operation.MULTIPLY_TOTAL);
		// This uses the same scaling as above, so a total of 10 drops to 9.5.
		m_19472_(Attributes.f_22284_,
				ARMOR_UUID,
				-0.05,
				AttributeModifier.Operation.MULTIPLY_TOTAL);
	}
}
