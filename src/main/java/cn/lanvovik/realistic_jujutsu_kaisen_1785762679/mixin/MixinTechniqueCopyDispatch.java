package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.TechniqueCopyHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOkkotsuProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link TechniqueCopyHandler} dispatch copied techniques before {@link CursedTechniqueOkkotsuProcedure}
 * runs. When the handler takes the call, the original body is skipped; otherwise it runs as usual.
 */
@Mixin(value = CursedTechniqueOkkotsuProcedure.class, remap = false)
public class MixinTechniqueCopyDispatch {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$copyKurusuDispatch(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// Runs at HEAD, so a true result skips the whole original procedure; false leaves it
		// untouched.
		if (TechniqueCopyHandler.dispatch(world, x, y, z, entity))
			ci.cancel();
	}
}
