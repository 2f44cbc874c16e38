/*
 * Hooks the start of the Yuji tick procedure for YujiDaburaEntity and, on one tick in three, runs
 * either the Dabura or the Choso tick procedure in its place and cancels the original. Other
 * entity types, entities whose target is a SukunaGojoEntity, a level with the f_46443_ flag set,
 * and the two skipped ticks in each group all fall through to the original unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;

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

/**
 * {@link YujiDaburaEntity} only — replaces the tick AI every 3 ticks with an alternating Dabura / Choso AI.
 */
@Mixin(value = ItadoriYujiModuloOnEntityTickUpdateProcedure.class, remap = false)
public class MixinItadoriYujiModuloOnEntityTickUpdateProcedure {

    /**
     * Every 3 ticks, alternate: even cycles → {@link DaburaOnEntityTickUpdateProcedure}, odd cycles →
     * {@link AIChosoProcedure}.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$alternateDaburaAI(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof YujiDaburaEntity))
            return;
        if (entity.m_9236_().f_46443_)
            return;

        // Don't interfere when fighting Sukuna/Gojo — let the original AI handle it
        boolean facingSukunaGojo = entity instanceof Mob mob && mob.m_5448_() instanceof SukunaGojoEntity;
        if (facingSukunaGojo)
            return;

        // Only ticks where f_19797_ % 3 == 2 are replaced, such as 2, 5 and 8; the other two ticks
        // in each group run the original AI.
        if (entity.f_19797_ % 3 != 2)
            return;

        // Dividing by 3 numbers the cycles: tick 2 is cycle 0 (Dabura), tick 5 is cycle 1 (Choso),
        // tick 8 is cycle 2 (Dabura), so the two AIs take turns.
        if ((entity.f_19797_ / 3) % 2 == 0) {
            DaburaOnEntityTickUpdateProcedure.execute(world, x, y, z, entity);
        } else {
            AIChosoProcedure.execute(world, x, y, z, entity);
        }
        // Cancelling only on a replaced tick keeps the original AI from also running on that tick.
        ci.cancel();
    }
}
