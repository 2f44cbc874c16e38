/*
 * Mirrors the expiry mixin at effect start. The same floor-of-a-third reduction is applied to
 * num_level for players, so both procedures see a reduced value.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectStartedappliedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * 琥珀效果生效时 HP 加成值除以 3 并向下取整（仅玩家）。
 */
@Mixin(value = MythicalBeastAmberEffectEffectStartedappliedProcedure.class, remap = false)
public class MixinMythicalBeastAmberEffectStartedappliedProcedure {

    /**
     * Captured arguments follow the local. Only the entity decides the branch, and amplifier is
     * not used here.
     */
    @ModifyVariable(method = "execute", at = @At("STORE"), name = "num_level", require = 0, remap = false)
    private static double rjjk$scalePlayerAmberHpBonus(double numLevel, Entity entity, double amplifier) {
        if (entity instanceof Player) {
            // Example: 7 becomes 2, and 2 becomes 0.
            return Math.floor(numLevel / 3.0D);
        }
        return numLevel;
    }
}
