/*
 * Cancels the spawner procedure at its head when the world is a server level whose boolean game
 * rule GameRules.f_46134_ reads false, so none of the procedure body runs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucrafts.procedures.MobSpawnerProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 世界规则 doMobSpawning=false 时取消刷怪处理。
 */
@Mixin(value = MobSpawnerProcedure.class, remap = false)
public class MixinMobSpawnerProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$blockWhenMobSpawningOff(LevelAccessor world, double x, double y, double z, double radius,
            CallbackInfo ci) {
        // Client-side or other non-server levels never cancel, so the procedure runs as usual
        // there.
        if (world instanceof ServerLevel serverLevel
                && !serverLevel.m_46469_().m_46207_(GameRules.f_46134_)) {
            ci.cancel();
        }
    }
}
