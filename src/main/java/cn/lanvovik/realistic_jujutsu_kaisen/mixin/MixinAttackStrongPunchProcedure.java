/*
 * Before the strong-punch procedure runs, records the current level game time in the acting
 * entity's persistent data under "rjjk_attack2_tick", marking when this attack last started.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.procedures.AttackStrongPunchProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttackStrongPunchProcedure.class, remap = false)
public class MixinAttackStrongPunchProcedure {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"))
    private static void rjjk$markAttack2(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity != null && entity.m_9236_() != null) {
            // Written at HEAD, so the stamp exists even if the procedure returns early, and each
            // later call overwrites it.
            entity.getPersistentData().m_128356_("rjjk_attack2_tick", entity.m_9236_().m_46467_());
        }
    }
}
