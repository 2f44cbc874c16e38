/*
 * Rewrites num_level each time the amber expiry procedure stores it: a player's value becomes its
 * floored third, and other entities keep theirs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 琥珀效果结束时，玩家的 num_level 缩减为原值的三分之一（向下取整）。
 */
@Mixin(value = MythicalBeastAmberEffectEffectExpiresProcedure.class, remap = false)
public class MixinMythicalBeastAmberEffectExpiresProcedure {

    /**
     * require = 0 lets loading continue if no num_level store is found. Example: 10 becomes
     * floor(3.33) = 3, and 2 becomes 0.
     */
    @ModifyVariable(method = "execute", at = @At("STORE"), name = "num_level", require = 0, remap = false)
    private static double rjjk$scalePlayerAmberHpBonus(double numLevel, LevelAccessor world, Entity entity,
            double amplifier) {
        if (entity instanceof Player)
            return Math.floor(numLevel / 3.0);
        return numLevel;
    }
}
