/*
 * Stops protected Sukuna entities from losing DOMAIN_EXPANSION through any of the three
 * effect-removal entry points of LivingEntity. Each hook also asks DimensionalDistortionHandler,
 * which can veto a removal on its own. All three hooks share rjjk$protectedDomain.
 * removeAllEffects has no effect argument, so its hook asks as if DOMAIN_EXPANSION were the
 * target. A vetoed call returns false or null to its caller, as if nothing had been removed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 保护宿傩完全体的领域展开效果不被移除：在 removeEffect / removeEffectNoUpdate / removeAllEffects 入口拦截。
 * 受保护者为强化规则下的 SukunaYutaUnstableEntity，或已复活的 SukunaPerfectEntity。
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityDomainProtection {

    /**
     * Returns true only for DOMAIN_EXPANSION on a SukunaPerfectEntity. An unstable entity is
     * judged by SukunaYutaRule for its level, and any other such entity by its
     * rjjk_sukuna_perfect_revived flag.
     */
    private boolean rjjk$protectedDomain(LivingEntity self, MobEffect effect) {
        if (effect != JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) return false;
        if (!(self instanceof SukunaPerfectEntity)) return false;
        /* 不稳定体：仅在强化规则下受保护 */
        if (self instanceof SukunaYutaUnstableEntity) return SukunaYutaRule.isStrengthened(self.m_9236_());
        /* 其余宿傩完全体：复活后受保护 */
        return self.getPersistentData().m_128471_("rjjk_sukuna_perfect_revived");
    }

    /**
     * A false result tells the caller that nothing was removed, while the cancel keeps the effect
     * on the entity.
     */
    @Inject(method = "removeEffect", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomain(MobEffect effect, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (rjjk$protectedDomain(self, effect)
                || DimensionalDistortionHandler.shouldBlockDistortionRemoval(self, effect)) cir.setReturnValue(false);
    }

    /**
     * removeEffectNoUpdate normally hands back the removed instance; null here means nothing was
     * taken off.
     */
    @Inject(method = "removeEffectNoUpdate", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomainNoUpdate(MobEffect effect, CallbackInfoReturnable<MobEffectInstance> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (rjjk$protectedDomain(self, effect)
                || DimensionalDistortionHandler.shouldBlockDistortionRemoval(self, effect)) cir.setReturnValue(null);
    }

    /**
     * Cancelling here keeps every effect on the entity, not just DOMAIN_EXPANSION, whenever either
     * check holds.
     */
    @Inject(method = "removeAllEffects", at = @At("HEAD"), cancellable = true)
    private void rjjk$protectSukunaPerfectDomainAll(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (rjjk$protectedDomain(self, JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || DimensionalDistortionHandler.shouldBlockAllEffectRemoval(self, true)) cir.setReturnValue(false);
    }
}
