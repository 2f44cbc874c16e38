/*
 * Gives WushenTechniqueHandler.dispatch first say on every
 * CursedTechniqueOnPotionActiveTickProcedure.execute call, passing the same world, position and
 * entity; true cancels the original body for that call, false lets it run unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.WushenTechniqueHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link WushenTechniqueHandler} handle the cursed technique tick first; the original
 * procedure is cancelled when the handler takes it.
 */
@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, remap = false)
public class MixinWushenTechniqueDispatch {

    /**
     * cancellable = true is required for ci.cancel() below, and HEAD placement means none of the
     * original body has run when the handler decides.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$wushenDispatch(LevelAccessor world, double x, double y, double z, Entity entity,
                                            CallbackInfo ci) {
        if (WushenTechniqueHandler.dispatch(world, x, y, z, entity)) ci.cancel();
    }
}
