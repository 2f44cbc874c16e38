/*
 * Guards every health change on LivingEntity at its start and lets three handlers veto it in turn:
 * ChaosLawHandler for rises, then ChaosEvolutionHandler and DimensionalDistortionHandler for any
 * new value.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosLawHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityChaosLaw {

    @Inject(method = "setHealth(F)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$chaosLawBlocksHeal(float newHealth, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.m_9236_().f_46443_)
            return;
        // While f_19797_ is zero or below, health is set without any checks.
        if (self.f_19797_ <= 0)
            return;
        // Only a rise above the current value asks ChaosLawHandler; a drop or an equal value skips
        // it.
        if (newHealth > self.m_21223_() && ChaosLawHandler.blocksHeal(self)) {
            ci.cancel();
            return;
        }
        // Each branch returns after cancelling, so at most one handler vetoes a given change.
        if (ChaosEvolutionHandler.blocksHealthLoss(self, newHealth)) {
            ci.cancel();
            return;
        }
        if (DimensionalDistortionHandler.shouldBlockSetHealth(self, newHealth)) {
            ci.cancel();
        }
    }
}
