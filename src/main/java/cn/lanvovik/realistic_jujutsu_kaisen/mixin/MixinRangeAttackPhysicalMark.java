/*
 * Runs at the head of RangeAttackProcedure.execute and stamps the attacker's persistent data with
 * the level's game time whenever its projectile_type equals 1.0.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * projectile_type 为 1（物理攻击）时记录当前游戏 tick 到 rjjk_phys_attack_tick。
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackPhysicalMark {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), remap = false, require = 0)
    private static void rjjk$markPhysicalAttack(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity and an entity with no level are both skipped, since the game time comes
        // from the level.
        if (entity == null || entity.m_9236_() == null) {
            return;
        }
        // A missing projectile_type reads 0.0, so entities without the key are never stamped.
        if (entity.getPersistentData().m_128459_("projectile_type") == 1.0D) {
            // Stored as a long tick count and overwritten on each physical attack, so only the
            // latest one is kept.
            entity.getPersistentData().m_128356_("rjjk_phys_attack_tick", entity.m_9236_().m_46467_());
        }
    }
}
