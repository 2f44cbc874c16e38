/*
 * Gives TechniqueCopyHandler.dispatch the first say on every run of the Okkotsu cursed-technique
 * procedure. It passes the handler the same world, position and entity arguments.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueCopyHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOkkotsuProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 {@link CursedTechniqueOkkotsuProcedure#execute} 开头交给 {@link TechniqueCopyHandler#dispatch}；
 * 返回 true 时取消原方法，否则照常执行原逻辑。
 */
@Mixin(value = CursedTechniqueOkkotsuProcedure.class, remap = false)
public class MixinTechniqueCopyDispatch {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$copyKurusuDispatch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // The entity is passed through without a null check, so any null handling has to live in
        // dispatch.
        if (TechniqueCopyHandler.dispatch(world, x, y, z, entity)) ci.cancel();
    }
}
