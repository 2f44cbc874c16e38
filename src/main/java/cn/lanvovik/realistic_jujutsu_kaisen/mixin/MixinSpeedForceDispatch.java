/*
 * Hands each run of the upstream cursed-technique tick procedure to SpeedForceHandler before any
 * upstream code runs. The upstream body is skipped whenever that handler reports that it took
 * over.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SpeedForceHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 劲(Force) 技能分发.
 * <p>
 * 在 CursedTechniqueOnPotionActiveTickProcedure 的 HEAD 交给 SpeedForceHandler 处理,
 * 若已处理则取消上游逻辑.
 */
@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, remap = false)
public class MixinSpeedForceDispatch {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$speedForceDispatch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// A true result means the handler has dealt with this tick. False leaves the upstream
		// procedure to run unchanged.
		if (SpeedForceHandler.dispatch(world, x, y, z, entity)) {
			ci.cancel();
		}
	}
}
