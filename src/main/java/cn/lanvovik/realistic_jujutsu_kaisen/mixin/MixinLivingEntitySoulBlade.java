/*
 * Lets damage from sources that CursedToolEnhanceHandler marks as soul-blade attacks skip the
 * armor reduction step of LivingEntity.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedToolEnhanceHandler;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 灵魂之刃：来自灵魂之刃攻击者的伤害无视护甲吸收。
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntitySoulBlade {

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void rjjk$soulBladeIgnoreArmor(DamageSource source, float amount,
                                           CallbackInfoReturnable<Float> cir) {
        // The check depends only on the damage source.
        if (CursedToolEnhanceHandler.isSoulBladeAttacker(source)) {
            // Returning the incoming amount unchanged bypasses the armor calculation, so 12 damage
            // stays 12 whatever the target wears; other sources take the normal path.
            cir.setReturnValue(amount);
        }
    }
}
