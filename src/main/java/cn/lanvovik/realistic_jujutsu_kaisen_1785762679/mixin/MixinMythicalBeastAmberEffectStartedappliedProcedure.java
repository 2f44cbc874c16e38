/*
 * Applies the same player-only floored third to num_level in the amber start procedure, each time
 * that variable is stored.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectStartedappliedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 琥珀效果开始时，玩家的 num_level 缩减为原值的三分之一（向下取整）；通过本地变量注入实现。
 */
@Mixin(value = MythicalBeastAmberEffectEffectStartedappliedProcedure.class, remap = false)
public class MixinMythicalBeastAmberEffectStartedappliedProcedure {

    /**
     * Example: 7 becomes floor(2.33) = 2, and non-players keep 7. require = 0 tolerates a missing
     * target.
     */
    @ModifyVariable(method = "execute", at = @At("STORE"), name = "num_level", require = 0, remap = false)
    private static double rjjk$scalePlayerAmberHpBonus(double numLevel, Entity entity, double amplifier) {
        if (entity instanceof Player)
            return Math.floor(numLevel / 3.0);
        return numLevel;
    }
}
