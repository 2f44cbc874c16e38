/*
 * Triples the constant 52 in the Uzumaki AI procedure for entities whose persistent boolean
 * rjjk_uzumaki_mult is true; all other entities get the value unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.AIUzumakiProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * 漩涡伤害倍率：
 * 实体持久数据中 rjjk_uzumaki_mult 为 true 时，将漩涡伤害常量 52 乘以 3。
 */
@Mixin(value = AIUzumakiProcedure.class, remap = false)
public class MixinAIUzumakiProcedure {

    /**
     * Every 52.0 double constant in execute passes through here, not only one of them. With
     * require = 0, loading still succeeds if none is found. Example: a flagged entity gets 156.0.
     */
    @ModifyConstant(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            constant = @Constant(doubleValue = 52.0),
            remap = false,
            require = 0
    )
    private static double rjjk$uzumakiDamage(double constant, LevelAccessor world, double x, double y, double z, Entity entity) {
        return entity.getPersistentData().m_128471_("rjjk_uzumaki_mult") ? constant * 3.0 : constant;
    }
}
