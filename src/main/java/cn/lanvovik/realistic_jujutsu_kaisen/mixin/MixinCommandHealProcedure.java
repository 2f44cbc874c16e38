/*
 * Routes every setHealth call inside the heal command through a check. While the SOUL_DAMAGE
 * effect is active, health moves only halfway from its current value toward the requested one.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.procedures.CommandHealProcedure;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * CommandHealProcedure 中的 setHealth：
 * 对挂着 {@link ModMobEffects#SOUL_DAMAGE} 效果的实体，把本次 setHealth 的净增量砍半。
 */
@Mixin(value = CommandHealProcedure.class, remap = false)
public class MixinCommandHealProcedure {

    @Redirect(
        method = "execute(Lcom/mojang/brigadier/context/CommandContext;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private static void rjjk$halveSoulDamageHealing(LivingEntity instance, float newHealth) {
        if (instance.m_21023_(ModMobEffects.SOUL_DAMAGE.get())) {
            float current = instance.m_21223_();
            // Example: current 10 and requested 20 gives 15; the halving also applies to a lower
            // value, so going from 10 to 4 gives 7.
            newHealth = current + (newHealth - current) * 0.5F;
        }
        instance.m_21153_(newHealth);
    }
}
