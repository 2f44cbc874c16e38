/*
 * Registers one particle type, blue_smoke, in the mod's namespace and offers a hook that attaches
 * this registration to the mod event bus.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Mod 内部自定义粒子类型注册表。
 */
public final class ModParticles {
    private ModParticles() {}

    /**
     * This is kept private so it is reached only through register below. It must stay above
     * BLUE_SMOKE, because static fields initialise in source order.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "realistic_jujutsu_kaisen_1785762679");

    public static final RegistryObject<ParticleType<?>> BLUE_SMOKE =
            PARTICLES.register("blue_smoke", () -> new SimpleParticleType(true));

    public static void register(IEventBus eventBus) {
        PARTICLES.register(eventBus);
    }
}
