/*
 * Makes an entity that holds HIGH_LIMITLESS refuse damage that BossAttributeHandler classifies as
 * a Cut the World source, by cancelling hurt before any of its logic runs. The hook does nothing
 * when the level's f_46443_ flag is set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 高限：持有 HIGH_LIMITLESS 效果时，服务端在 LivingEntity#hurt 入口拒绝斩世来源的伤害。
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityHighLimitlessCutWorld {

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), cancellable = true)
    private void rjjk$highLimitlessBlocksCutWorld(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Checks run from cheapest to most specific, so the source is only inspected for entities
        // that carry the effect.
        if (self.m_9236_().f_46443_) return;
        if (!self.m_21023_(ModMobEffects.HIGH_LIMITLESS.get())) return;
        // A false result from hurt tells the caller no damage was dealt; other damage sources
        // reach the same entity normally.
        if (BossAttributeHandler.isCutWorldSource(source)) cir.setReturnValue(false);
    }
}
