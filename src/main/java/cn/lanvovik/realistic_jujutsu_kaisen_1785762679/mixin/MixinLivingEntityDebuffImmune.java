/*
 * Makes some entities refuse mob effects by hooking the start of LivingEntity.addEffect and
 * forceAddEffect. addEffect first refuses SUKUNA_EFFECT to any entity already carrying
 * SOUL_INSTABILITY. Both hooks then ask shouldBlock, which rejects the effect with false from
 * addEffect or by cancelling forceAddEffect. BossAttributeHandler decides which entities count as
 * clone, summon or unstable and which effects are on the block list.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.util.SukunaYutaRule;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityDebuffImmune {

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSukunaYutaDebuffs(MobEffectInstance pEffectInstance, Entity pEntity, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;

        if (pEffectInstance.m_19544_() == JujutsucraftModMobEffects.SUKUNA_EFFECT.get()
                && self.m_21023_(ModMobEffects.SOUL_INSTABILITY.get())) {
            // Only addEffect has this soul-instability check; forceAddEffect goes straight to
            // shouldBlock.
            cir.setReturnValue(false);
            return;
        }

        if (shouldBlock(self, pEffectInstance)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "forceAddEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSukunaYutaDebuffsForce(MobEffectInstance pInstance, Entity pEntity, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (shouldBlock(self, pInstance)) {
            ci.cancel();
        }
    }

    /**
     * The checks run in order, and the first that applies decides. A clone is refused
     * DOMAIN_EXPANSION. A summon follows the block list. An entity that is neither is refused only
     * while unstable and while SukunaYutaRule reports its level as strengthened.
     */
    private static boolean shouldBlock(LivingEntity self, MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();

        if (BossAttributeHandler.isSukunaYutaClone(self)
                && effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
            return true;
        }

        if (BossAttributeHandler.isSukunaYutaSummon(self)) {
            // The marker effects pass before the block list is consulted, so the list can never
            // refuse them for a summon.
            if (isInternalCombatMarker(effect)) {
                return false;
            }
            return BossAttributeHandler.shouldBlockSukunaYutaDebuff(effect);
        }

        if (!BossAttributeHandler.isSukunaYutaUnstable(self)) {
            return false;
        }

        // An unstable entity accepts every effect while its level is not strengthened.
        if (!SukunaYutaRule.isStrengthened(self.m_9236_())) {
            return false;
        }

        if (isInternalCombatMarker(effect)) {
            return false;
        }
        return BossAttributeHandler.shouldBlockSukunaYutaDebuff(effect);
    }

    /**
     * This is true for exactly three effect types, and the block list is never asked about them.
     */
    private static boolean isInternalCombatMarker(MobEffect effect) {
        return effect == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                || effect == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()
                || effect == JujutsucraftModMobEffects.ATTACKING.get();
    }
}
