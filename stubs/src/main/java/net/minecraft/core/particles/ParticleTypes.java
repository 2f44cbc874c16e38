// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: only the members this mod calls.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle types the mod reads, registered in BuiltInRegistries.PARTICLE_TYPE under their vanilla ids. */
public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Only the types listed below reach the registry here; the game's class registers every
     * vanilla particle type.
     */
    private static SimpleParticleType simple(String id, boolean overrideLimiter) {
        return BuiltInRegistries.PARTICLE_TYPE.register(new ResourceLocation(id), new SimpleParticleType(overrideLimiter));
    }

    public static final SimpleParticleType f_123795_ = simple("bubble", false);
    public static final SimpleParticleType f_123796_ = simple("cloud", false);
    public static final SimpleParticleType f_123797_ = simple("crit", false);
    public static final SimpleParticleType CRIT = f_123797_;
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit", false);
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter", true);
    public static final SimpleParticleType EXPLOSION_EMITTER = f_123812_;
    public static final SimpleParticleType f_123813_ = simple("explosion", true);
    public static final SimpleParticleType f_123815_ = simple("firework", false);
    public static final SimpleParticleType f_123744_ = simple("flame", false);
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame", false);
    public static final SimpleParticleType f_123746_ = simple("soul", false);
    public static final SimpleParticleType f_123748_ = simple("happy_villager", false);
    public static final SimpleParticleType f_123750_ = simple("heart", false);
    public static final SimpleParticleType f_123755_ = simple("large_smoke", false);
    public static final SimpleParticleType f_123756_ = simple("lava", false);
    public static final SimpleParticleType f_123761_ = simple("rain", false);
    public static final SimpleParticleType f_123762_ = simple("smoke", false);
    public static final SimpleParticleType f_123765_ = simple("squid_ink", true);
    public static final SimpleParticleType f_123769_ = simple("splash", false);
    public static final SimpleParticleType f_123777_ = simple("campfire_cosy_smoke", true);
    public static final SimpleParticleType f_123789_ = simple("reverse_portal", false);
    public static final SimpleParticleType f_175821_ = simple("snowflake", false);
}
