/*
 * Declares the mod's particle types in a private Forge deferred register and exposes one handle
 * per type. register(IEventBus) attaches the register so the types are created during the particle
 * registration phase.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
    /**
     * Unlike the mob effect register, this one is private, so new particle types can only be added
     * inside this class.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "realistic_jujutsu_kaisen");

    /**
     * Each type is a SimpleParticleType carrying no extra data, and true sets its override-limiter
     * flag, so the client spawns these particles even at long range or under a reduced particle
     * setting. The fields are typed ParticleType<?>, so code that spawns them must cast the value
     * to SimpleParticleType to pass it as particle options.
     */
    public static final RegistryObject<ParticleType<?>> BLUE_SMOKE = PARTICLES.register("blue_smoke",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> VOID_PORTAL = PARTICLES.register("void_portal",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> VOID_DIAMOND = PARTICLES.register("void_diamond",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> VOID_TRIANGLE = PARTICLES.register("void_triangle",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> VOID_SQUARE = PARTICLES.register("void_square",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> VOID_SMOKE = PARTICLES.register("void_smoke",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> WORLD_BARRIER_VOID = PARTICLES.register("world_barrier_void",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> WORLD_BARRIER_WHITE = PARTICLES.register("world_barrier_white",
            () -> new SimpleParticleType(true));

    public static final RegistryObject<ParticleType<?>> SPEED_FORCE_LIGHTNING = PARTICLES.register("speed_force_lightning",
            () -> new SimpleParticleType(true));

    /**
     * The private constructor stops instances from being made; only the static members are used.
     */
    private ModParticles() {
    }

    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
