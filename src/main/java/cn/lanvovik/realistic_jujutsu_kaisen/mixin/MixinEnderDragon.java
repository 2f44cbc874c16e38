/*
 * Makes the Ender Dragon accept status effects. At the head of addEffect, the hook checks whether
 * the effect can apply. If so, it forces the effect on, returns true and skips the dragon's own
 * addEffect body. Effects that cannot apply fall through to the normal method.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the Ender Dragon receive any effect it can be affected by, forcing it on and reporting success.
 */
@Mixin(EnderDragon.class)
public class MixinEnderDragon {

    @Inject(method = "addEffect", at = @At("HEAD"), cancellable = true)
    private void rjjk$allowEnderDragonEffects(MobEffectInstance pEffectInstance, @Nullable Entity pEntity, CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class does not extend LivingEntity
        // at compile time.
        LivingEntity self = (LivingEntity)(Object)this;
        boolean applicable = self.m_7301_(pEffectInstance);
        if (applicable) {
            self.m_147215_(pEffectInstance, pEntity);
            // Setting a return value on this cancellable callback ends addEffect here with true.
            cir.setReturnValue(true);
        }
    }
}
