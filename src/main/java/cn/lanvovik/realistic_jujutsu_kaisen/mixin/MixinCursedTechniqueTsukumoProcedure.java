/*
 * Hooks the start of the Tsukumo cursed technique procedure and passes its arguments to
 * HeavenlyTsukumoHandler.dispatch. When dispatch returns true, the callback is cancelled and the
 * original execute body never runs; otherwise that body runs unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.HeavenlyTsukumoHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueTsukumoProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueTsukumoProcedure.class, remap = false)
public class MixinCursedTechniqueTsukumoProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$celestialBodySkills(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Because the hook runs at HEAD, the handler sees the world and entity before the original
        // procedure changes anything.
        if (HeavenlyTsukumoHandler.dispatch(world, x, y, z, entity)) {
            ci.cancel();
        }
    }
}
