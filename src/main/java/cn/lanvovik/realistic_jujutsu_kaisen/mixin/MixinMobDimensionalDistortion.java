/*
 * Applies to every Mob: a request to switch its AI off is cancelled before it runs when
 * DimensionalDistortionHandler reports the mob as protected.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MixinMobDimensionalDistortion {

    // Protected mobs ignore setNoAi(true)
    @Inject(method = "setNoAi(Z)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$dimensionalDistortionBlocksAiClear(boolean noAi, CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // Only the true direction is blocked, so a protected mob can still have its AI switched
        // back on.
        if (noAi && DimensionalDistortionHandler.isProtected(self)) ci.cancel();
    }
}
