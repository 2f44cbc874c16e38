// Stand-in for the base mod's net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes: only the members this mod calls.
package net.mcreator.jujutsucrafts.init;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftsModParticleTypes {
    public static final DeferredRegister<ParticleType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, JujutsucraftsMod.MODID);

    public static final RegistryObject<SimpleParticleType> PARTICLE_THUNDER_PURPLE_BIG = REGISTRY.register("particle_thunder_purple_big", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PARTICLE_THUNDER_YELLOW = REGISTRY.register("particle_thunder_yellow", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> PARTICLE_THUNDER_YELLOW_MINI = REGISTRY.register("particle_thunder_yellow_mini", () -> new SimpleParticleType(false));
}
