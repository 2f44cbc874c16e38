/*
 * Hooks the start of AIGojoSchoolDaysProcedure.execute. It removes UNSTABLE from a
 * GojoSatoruEntity whose DATA_ghost flag is true, so the procedure never sees that effect on such
 * an entity. The injection is cancellable but never cancels, so the procedure always runs
 * afterwards.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIGojoSchoolDaysProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIGojoSchoolDaysProcedure.class, remap = false)
public class MixinAIGojoSchoolDaysProcedure {
    /** 幽灵状态的五条悟在原 Proc 执行前移除 UNSTABLE 效果. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$preventGhostGojoDomainDeath(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // A null entity or f_46443_ being true leaves everything to the procedure.
        if (entity == null || entity.m_9236_().f_46443_) return;
        // Removal needs all three conditions; a non-ghost Gojo keeps UNSTABLE.
        if (entity instanceof GojoSatoruEntity gojo
                && gojo.m_20088_().m_135370_(GojoSatoruEntity.DATA_ghost)
                && gojo.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
            gojo.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        }
    }
}
