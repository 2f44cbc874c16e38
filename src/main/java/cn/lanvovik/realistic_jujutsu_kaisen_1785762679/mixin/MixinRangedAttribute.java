/*
 * For the max health attribute only, replaces sanitizeValue's result with the larger of the input
 * and the attribute's minimum, so no upper cap applies; NaN becomes the minimum.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 移除最大生命值属性的上限 */
@Mixin(RangedAttribute.class)
public class MixinRangedAttribute {

	@Inject(method = "sanitizeValue", at = @At("RETURN"), cancellable = true)
	private void rjjk$removeMaxHealthCap(double pValue, CallbackInfoReturnable<Double> cir) {
		// Other attributes keep their clamped result. Example: 5000 stays 5000, and a value below
		// the minimum rises to it.
		if ((Object) this == Attributes.f_22276_) {
			double min = ((RangedAttribute) (Object) this).m_147361_();
			cir.setReturnValue(Double.isNaN(pValue) ? min : Math.max(min, pValue));
		}
	}
}
