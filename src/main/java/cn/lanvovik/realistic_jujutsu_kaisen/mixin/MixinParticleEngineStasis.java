/*
 * While ChaosEvolutionHandler reports stasis, this skips ParticleEngine's tick for a whole
 * particle collection. Before skipping, it uses MixinParticleAccessor to set each particle's
 * previous position to its current one.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.ChaosEvolutionHandler;

import java.util.Collection;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public class MixinParticleEngineStasis {

    @Inject(method = "tickParticleList(Ljava/util/Collection;)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$freezeParticles(Collection<Particle> particles, CallbackInfo ci) {
        if (ChaosEvolutionHandler.isStasisActive()) {
            for (Particle particle : particles) {
                MixinParticleAccessor accessor = (MixinParticleAccessor) particle;
                // Copying current into previous makes interpolation between the two land on the
                // same point, so rendered particles hold still between frames.
                accessor.rjjk$setXo(accessor.rjjk$getX());
                accessor.rjjk$setYo(accessor.rjjk$getY());
                accessor.rjjk$setZo(accessor.rjjk$getZ());
            }
            // Cancelling skips the whole collection's tick, so none of these particles advance in
            // age or position during stasis.
            ci.cancel();
        }
    }
}
