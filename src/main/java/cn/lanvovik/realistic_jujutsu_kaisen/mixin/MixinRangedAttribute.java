/*
 * Post-processes RangedAttribute.sanitizeValue for two specific attribute instances. For those
 * two, the clamped result is replaced with one that has only a lower bound, and every other
 * attribute keeps the returned value.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 属性值的上下限 clamp 落在 {@link RangedAttribute#sanitizeValue}。
 * 对 {@link net.minecraft.world.entity.ai.attributes.Attributes#f_22276_ MAX_HEALTH} 与
 * {@link net.minecraft.world.entity.ai.attributes.Attributes#f_22284_} 去掉上限，只保留下限（NaN 取下限），
 * 其它属性维持原版行为。
 */
@Mixin(RangedAttribute.class)
public class MixinRangedAttribute {

    @Inject(method = "sanitizeValue", at = @At("RETURN"), cancellable = true)
    private void rjjk$removeMaxHealthCap(double pValue, CallbackInfoReturnable<Double> cir) {
        // Compares by identity against the two registered attribute instances. The cast through
        // Object lets the mixin class be compared with the attribute type.
        if (this == (Object) Attributes.f_22276_ || this == (Object) Attributes.f_22284_) {
            double min = ((RangedAttribute) (Object) this).m_147361_();
            // Works from the raw input rather than the original result, so a requested 5000 stays
            // 5000 while a value below the minimum rises to it.
            cir.setReturnValue(Double.isNaN(pValue) ? min : Math.max(min, pValue));
        }
    }
}
