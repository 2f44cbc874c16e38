/*
 * Guards certain bosses against health being lowered outside the normal hurt path. A per-entity
 * counter tracks how deeply hurt calls are nested, and the setHealth hook reads it: writes made
 * while hurt is running pass, while writes made elsewhere can be cancelled. Multi-phase bosses are
 * shielded from direct drops to zero until their final phase. The unstable entity under the
 * strengthened rule refuses outside health loss, apart from one permitted death on its second
 * life. The rjjk_void_slash_bypass flag turns all of this off.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaFushiguroTransformHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TenShadowsTojiHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 拦截 hurt 之外对特定 boss 直接写入的扣血（如百分比伤害与直接归零）。
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityPercentageDamageImmune {

    /**
     * hurt 调用嵌套深度，用于区分 hurt 内与 hurt 外的 setHealth。
     */
    @Unique
    private int rjjk$hurtDepth;

    /**
     * 判定一次 setHealth 是否为 hurt 之外对多阶段 boss 的直接归零（应拦截）。
     * 宿傩伏黑在变身且已应用完全体属性前、CursedSpiritGrade04Entity 在复活前受此保护。
     */
    @Unique
    private boolean rjjk$blockMultiPhaseDirectKill(float newHealth) {
        // Pass-through checks come first and per-type phase rules last. Example: a non-Toji
        // SukunaFushiguroEntity at 80 health, not yet transformed, set to 0 outside hurt makes
        // finalPhase false, so this returns true and the write is cancelled.
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.f_19797_ <= 0) return false;
        // 虚式斩放行标记：允许直接归零。
        if (self.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return false;
        // 非归零写入放行。
        if (newHealth >= self.m_21223_() || newHealth > 0.0F) return false;
        // hurt 调用内的归零交由正常伤害流程。
        if (rjjk$hurtDepth > 0) return false;
        // Entities for which isTenShadowsToji holds skip this branch and reach the final false, so
        // they are never protected here.
        if (self instanceof SukunaFushiguroEntity sf && !TenShadowsTojiHandler.isTenShadowsToji(self)) {
            // 变身且已应用完全体属性即为最终阶段，放行
            boolean finalPhase = SukunaFushiguroTransformHandler.isTransformed(sf)
                    && sf.getPersistentData().m_128471_("rjjk_perfect_attr_applied");
            return !finalPhase;
        }
        if (self instanceof CursedSpiritGrade04Entity) {
            // 复活前拦截
            return !self.getPersistentData().m_128471_("rjjk_kurourushi_revived");
        }
        // Every other entity type is never blocked by this method.
        return false;
    }

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"))
    private void rjjk$markHurtStart(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // Incremented at hurt's head and decremented at its returns, so nested hurt calls keep the
        // count above zero until the outermost call finishes.
        rjjk$hurtDepth++;
    }

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("RETURN"))
    private void rjjk$markHurtEnd(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        // A RETURN injection fires before each return statement in hurt, so early exits also
        // balance the increment.
        rjjk$hurtDepth--;
    }

    @Inject(method = "setHealth(F)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$blockPercentageHealthDamage(float newHealth, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Runs before every setHealth, heals included; the hook does nothing when the level's
        // f_46443_ flag is set.
        if (self.m_9236_().f_46443_) return;
        // 虚式斩放行标记：不做任何拦截。
        if (self.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;
        // The multi-phase guard applies to every entity before the unstable-entity checks narrow
        // things down.
        if (rjjk$blockMultiPhaseDirectKill(newHealth)) { ci.cancel(); return; }
        // 以下仅作用于强化规则下的不稳定体。
        if (!BossAttributeHandler.isSukunaYutaUnstable(self)) return;
        if (!SukunaYutaRule.isStrengthened(self.m_9236_())) return;
        // 血量不降（治疗）放行
        if (newHealth >= self.m_21223_()) return;
        // 刚加载的实体跳过
        if (self.f_19797_ <= 0) return;
        // 第二条命带有允许死亡标记时：一次性放行归零
        boolean allowDeath = BossAttributeHandler.isSukunaYutaSecondLife(self)
                && self.getPersistentData().m_128471_("rjjk_syu_allow_death");
        // The allow-death flag is cleared as soon as it is used. Example: on the second life with
        // the flag set, setHealth(0) is allowed once; a later setHealth(0) outside hurt is
        // cancelled unless the flag is set again.
        if (allowDeath && newHealth <= 0.0F) {
            self.getPersistentData().m_128473_("rjjk_syu_allow_death");
            return;
        }
        // hurt 调用内的扣血放行
        if (rjjk$hurtDepth > 0) return;
        // 其余 hurt 之外的扣血一律拦截
        ci.cancel();
    }
}
