/*
 * Redirects the call from the amber effect's m_6386_ into the static expiry procedure. For each
 * call it either drops the call or forwards it with the same world, entity and amplifier, so the
 * procedure body itself stays unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;

import net.mcreator.jujutsucraft.potion.MythicalBeastAmberEffectMobEffect;
import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 琥珀效果移除时，宿傩/忧太的不稳定体或召唤物跳过过期处理，其余实体照常执行。
 */
@Mixin(value = MythicalBeastAmberEffectMobEffect.class, remap = false)
public abstract class MixinMythicalBeastAmberEffectMobEffect {

    /**
     * The redirect receives exactly the arguments of the original static call. With require = 0, a
     * missing call site leaves the effect as it was.
     */
    @Redirect(method = "m_6386_", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/MythicalBeastAmberEffectEffectExpiresProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;D)V"), require = 0)
    private void rjjk$noAmberDomainDeath(LevelAccessor world, Entity entity, double amplifier) {
        // Both BossAttributeHandler checks need a LivingEntity, so non-living entities always fall
        // through to the original procedure.
        if (entity instanceof LivingEntity living
                && (BossAttributeHandler.isSukunaYutaUnstable(living)
                || BossAttributeHandler.isSukunaYutaSummon(living))) {
            return;
        }
        // Forwarding to the original static procedure keeps the usual expiry behavior for every
        // entity not filtered above.
        MythicalBeastAmberEffectEffectExpiresProcedure.execute(world, entity, amplifier);
    }
}
