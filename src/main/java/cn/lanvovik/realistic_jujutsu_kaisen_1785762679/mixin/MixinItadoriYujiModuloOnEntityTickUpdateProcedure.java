/*
 * Intercepts the start of the Yuji tick procedure for YujiDaburaEntity on the server. On one tick
 * out of every three, it runs either the Dabura or the Choso AI procedure in place of the default
 * and cancels the original. The two replacements alternate by three-tick block. On the other
 * ticks, or while the mob's target is a SukunaGojoEntity, the default procedure runs untouched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.YujiDaburaEntity;

import net.mcreator.jujutsucrafts.procedures.AIChosoProcedure;
import net.mcreator.jujutsucrafts.procedures.DaburaOnEntityTickUpdateProcedure;
import net.mcreator.jujutsucrafts.procedures.ItadoriYujiModuloOnEntityTickUpdateProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItadoriYujiModuloOnEntityTickUpdateProcedure.class, remap = false)
public class MixinItadoriYujiModuloOnEntityTickUpdateProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$alternateDaburaAI(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Every third tick, replace the default AI with the Dabura or Choso AI, alternating between them
        if (!(entity instanceof YujiDaburaEntity)) return;
        if (entity.m_9236_().f_46443_) return;

        // Keep the default AI while targeting SukunaGojoEntity
        boolean facingSukunaGojo = entity instanceof Mob mob && mob.m_5448_() instanceof SukunaGojoEntity;
        if (facingSukunaGojo) return;

        // The tick counter modulo 3 picks one tick in three for a replacement, so offsets 0 and 1
        // always keep the default AI.
        int phaseOffset = entity.f_19797_ % 3;

        if (phaseOffset == 2) {
            // The three-tick block the tick falls in decides the AI: ticks 2, 8 and 14 give index
            // 0 (Dabura), while ticks 5, 11 and 17 give index 1 (Choso).
            int phaseIndex = (entity.f_19797_ / 3) % 2;
            if (phaseIndex == 0) {
                DaburaOnEntityTickUpdateProcedure.execute(world, x, y, z, entity);
                // Cancelling skips the default procedure body for this tick only, so the two AIs
                // never run together.
                ci.cancel();
            } else {
                AIChosoProcedure.execute(world, x, y, z, entity);
                ci.cancel();
            }
        }
    }
}
