/*
 * Rewrites the local num_level in the amber-expiry procedure at the moment it is stored, so
 * players get a third of the value, rounded down, while other entities keep it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 琥珀效果过期：HP 加成值除以 3 并向下取整（仅玩家）。
 */
@Mixin(value = MythicalBeastAmberEffectEffectExpiresProcedure.class, remap = false)
public class MixinMythicalBeastAmberEffectExpiresProcedure {

    /**
     * With require = 0, a missing num_level store is skipped instead of failing the mixin.
     */
    @ModifyVariable(method = "execute", at = @At("STORE"), name = "num_level", require = 0, remap = false)
    private static double rjjk$scalePlayerAmberHpBonus(double numLevel, LevelAccessor world, Entity entity, double amplifier) {
        if (entity instanceof Player) {
            // Example: 10 becomes floor(3.33) = 3, and values below 3 become 0. Negative values
            // round toward negative infinity, so -1 stays -1.
            return Math.floor(numLevel / 3.0D);
        }
        return numLevel;
    }
}
