/*
 * Cancels the reverse cursed technique's per-tick procedure before it runs for any living entity
 * that VoidReverseTechniqueHandler reports as affected by Unlimited Void, so that tick's procedure
 * does nothing for it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.VoidReverseTechniqueHandler;

import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 *  无量空处：禁止反转术式回血
 */
@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public class MixinReverseCursedTechniqueOnEffectActiveTickProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$forbidReverseHealInVoid(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // When world.m_5776_() is true the hook leaves the procedure alone, so the cancel is
        // decided only when it returns false.
        if (world.m_5776_()) return;
        if (!(entity instanceof LivingEntity living)) return;

        // Non-living entities and unaffected living ones fall through and the procedure runs
        // normally.
        if (VoidReverseTechniqueHandler.isAffectedByUnlimitedVoid(living)) {
            ci.cancel();
        }
    }
}
