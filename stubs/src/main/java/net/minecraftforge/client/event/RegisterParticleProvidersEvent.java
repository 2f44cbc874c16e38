// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterParticleProvidersEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mod-bus client event: the mod names the provider of each particle type. */
public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final ParticleEngine particleEngine;
    private final Map<ParticleType<?>, Object> providers = new LinkedHashMap<>();

    /** The registrations go to the given engine (the client's) as well as into {@link #getProviders()}. */
    public RegisterParticleProvidersEvent(ParticleEngine particleEngine) {
        this.particleEngine = particleEngine;
    }

    /** The code passes a {@code ParticleType<?>} with a registration of a concrete type, so the type is open here. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<?> type,
            ParticleEngine.SpriteParticleRegistration<T> registration) {
        providers.put(type, registration);
        // With no engine this only records; Forge always registers with its engine.
        if (particleEngine != null) particleEngine.m_107378_((ParticleType<T>) type, registration);
    }

}
