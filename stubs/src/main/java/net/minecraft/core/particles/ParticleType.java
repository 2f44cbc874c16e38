// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType: only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {

    /**
     * The flag is dropped here; the game keeps it.
     */
    protected ParticleType(boolean overrideLimiter) { }

}
