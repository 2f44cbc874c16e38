/*
 * Filters status effects at the start of the two effect-adding entry points of every living
 * entity. Both hooks first ask DimensionalDistortionHandler whether to refuse a negative effect,
 * then fall back to the shared shouldBlock rules. Only the addEffect hook also rejects
 * SUKUNA_EFFECT while the entity passes the m_21023_ check for SOUL_INSTABILITY. A refused
 * addEffect reports false to its caller, and a refused forceAddEffect returns without doing
 * anything.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 addEffect / forceAddEffect 入口拦截宿傩与悠仁相关实体不应获得的效果。
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityDebuffImmune {

    /**
     * Runs before addEffect's own body; setting the return value both cancels the method and tells
     * the caller the effect was not applied.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSukunaYutaDebuffs(MobEffectInstance effectInstance, Entity sourceEntity,
                                              CallbackInfoReturnable<Boolean> cir) {
        // The mixin class is merged into LivingEntity, so at runtime this is the patched entity;
        // the cast through Object is what lets the compiler accept it.
        LivingEntity self = (LivingEntity) (Object) this;
        if (DimensionalDistortionHandler.shouldBlockNegativeEffect(self, effectInstance, sourceEntity)) {
            /* 维度扭曲判定应拦截的负面效果 */
            cir.setReturnValue(false);
            // Returning right after the value is set keeps the later checks from running on a call
            // that is already decided.
            return;
        }
        /* 灵魂不稳定期间不接受宿傩效果 */
        if (effectInstance.m_19544_() == JujutsucraftModMobEffects.SUKUNA_EFFECT.get()
                && self.m_21023_(ModMobEffects.SOUL_INSTABILITY.get())) {
            cir.setReturnValue(false);
            return;
        }
        // When nothing matches, cir is left untouched and the original addEffect logic runs.
        if (shouldBlock(self, effectInstance)) cir.setReturnValue(false);
    }

    /**
     * Same filtering for forceAddEffect, which returns void, so a refusal is expressed with
     * ci.cancel() instead of a return value.
     */
    @Inject(method = "forceAddEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSukunaYutaDebuffsForce(MobEffectInstance effectInstance, Entity sourceEntity,
                                                   CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (DimensionalDistortionHandler.shouldBlockNegativeEffect(self, effectInstance, sourceEntity)) {
            ci.cancel();
            return;
        }
        if (shouldBlock(self, effectInstance)) ci.cancel();
    }

    /**
     * 判定是否拦截该效果：<br>
     * · SukunaGojoEntity 免疫 f_19613_；<br>
     * · 宿傩与悠仁分身免疫领域展开效果；<br>
     * · 召唤体始终按负面效果名单拦截（内部战斗标记放行）；<br>
     * · 不稳定体仅在强化规则下按负面效果名单拦截（内部战斗标记放行）。
     */
    private static boolean shouldBlock(LivingEntity self, MobEffectInstance instance) {
        // Rules are checked in order and the first match wins: a SukunaGojoEntity refuses f_19613_
        // before any other rule, and a clone refuses DOMAIN_EXPANSION before the summon and
        // unstable checks are reached.
        MobEffect effect = instance.m_19544_();
        if (self instanceof SukunaGojoEntity && effect == MobEffects.f_19613_) return true;
        if (BossAttributeHandler.isSukunaYutaClone(self)
                && effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) return true;
        // Summons are filtered without consulting SukunaYutaRule, unlike the unstable entity
        // below; for example, a summon given CURSED_TECHNIQUE keeps it, while any effect that
        // BossAttributeHandler lists is refused.
        if (BossAttributeHandler.isSukunaYutaSummon(self)) {
            if (isInternalCombatMarker(effect)) return false;
            return BossAttributeHandler.shouldBlockSukunaYutaDebuff(effect);
        }
        // Only unstable entities get past this point; every other entity that matched none of the
        // rules above receives the effect.
        if (!BossAttributeHandler.isSukunaYutaUnstable(self)) return false;
        /* 未启用强化规则时不拦截 */
        if (!SukunaYutaRule.isStrengthened(self.m_9236_())) return false;
        if (isInternalCombatMarker(effect)) return false;
        return BossAttributeHandler.shouldBlockSukunaYutaDebuff(effect);
    }

    /**
     * 冷却、术式与攻击中标记属于内部战斗状态，始终放行。
     */
    private static boolean isInternalCombatMarker(MobEffect effect) {
        // Compares by identity against the registered instances returned by get(), so only these
        // three exact effects count as markers.
        return effect == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                || effect == JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()
                || effect == JujutsucraftModMobEffects.ATTACKING.get();
    }
}
