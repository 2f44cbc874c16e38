/*
 * Exposes a particle's current position for reading and its previous-tick position for writing, so
 * other mixins can copy one into the other.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface MixinParticleAccessor {

    @Accessor("xo")
    void rjjk$setXo(double value);

    @Accessor("yo")
    void rjjk$setYo(double value);

    @Accessor("zo")
    void rjjk$setZo(double value);

    @Accessor("x")
    double rjjk$getX();

    @Accessor("y")
    double rjjk$getY();

    @Accessor("z")
    double rjjk$getZ();
}
