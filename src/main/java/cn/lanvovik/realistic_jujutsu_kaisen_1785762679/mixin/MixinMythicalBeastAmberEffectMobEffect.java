/*
 * Redirects the effect's call to the amber expiry procedure so that unstable Sukuna-Yuta entities
 * and their summons skip it entirely. Every other entity runs it with unchanged arguments.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.BossAttributeHandler;

import net.mcreator.jujutsucraft.potion.MythicalBeastAmberEffectMobEffect;
import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** 琥珀效果结束时，异常宿傩及其召唤体跳过过期流程 */
@Mixin(value = MythicalBeastAmberEffectMobEffect.class, remap = false)
public abstract class MixinMythicalBeastAmberEffectMobEffect {

    /**
     * require = 0 keeps loading if the call site is not found, and in that case the expiry
     * procedure runs for all entities.
     */
    @Redirect(method = "m_6386_", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/MythicalBeastAmberEffectEffectExpiresProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;D)V"), require = 0)
    private void rjjk$noAmberDomainDeath(LevelAccessor world, Entity entity, double amplifier) {
        // Non-living entities cannot match either check, so they always reach the original call.
        if (entity instanceof LivingEntity living
                && (BossAttributeHandler.isSukunaYutaUnstable(living) || BossAttributeHandler.isSukunaYutaSummon(living))) {
            return;
        }
        MythicalBeastAmberEffectEffectExpiresProcedure.execute(world, entity, amplifier);
    }
}
