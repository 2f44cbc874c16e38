/*
 * Keeps the DOMAIN_EXPANSION effect on a SukunaPerfectEntity whose persistent data has the
 * "rjjk_sukuna_perfect_revived" flag set. Three HEAD hooks on LivingEntity's removal methods check
 * the same predicate and cancel with a "nothing removed" result. That result is false for
 * removeEffect and removeAllEffects, and null for removeEffectNoUpdate.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityDomainProtection {

    /**
     * All three conditions must hold. Any other effect, any other entity type, or an unset flag
     * lets removal go ahead.
     */
    private boolean rjjk$protectedDomain(LivingEntity self, MobEffect effect) {
        return effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()
                && self instanceof SukunaPerfectEntity
                && self.getPersistentData().m_128471_("rjjk_sukuna_perfect_revived");
    }

    @Inject(method = "removeEffect", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomain(MobEffect effect, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (rjjk$protectedDomain(self, effect)) {
            // Cancelling at the start leaves the effect in place, and the caller sees false as if
            // nothing had been removed.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "removeEffectNoUpdate", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomainNoUpdate(MobEffect effect, CallbackInfoReturnable<MobEffectInstance> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (rjjk$protectedDomain(self, effect)) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "removeAllEffects", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomainAll(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The predicate is asked about DOMAIN_EXPANSION directly, so a protected entity refuses
        // the whole clear-all call and keeps every other effect too.
        if (rjjk$protectedDomain(self, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            cir.setReturnValue(false);
        }
    }
}
