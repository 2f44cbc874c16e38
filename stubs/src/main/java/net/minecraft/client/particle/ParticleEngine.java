// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine: only the members this mod calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** Keeps particle providers by type and the live particles, which it ticks. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        /** create(spriteSet) */
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    /** register(type, spriteRegistration): the stand-in's sprite set has no sprites. */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.m_107419_((age, lifetime) -> null));
    }

    /** Host: the registered providers. */
    public Map<ParticleType<?>, ParticleProvider<?>> getProviders() {
        return Collections.unmodifiableMap(providers);
    }

    /** Host: makes a particle of a registered type at a point and adds it (null when there is no provider or it makes none). */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(ParticleType<T> type, T options, ClientLevel level,
            double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(type);
        if (provider == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    /** add */
    public void m_107344_(Particle particle) {
        // Added at once and without a cap; the game queues new particles until its next tick and
        // keeps at most 16384 per render type.
        particles.add(particle);
    }

    /** tick */
    public void m_107388_() {
        tickParticleList(particles);
    }

    /** tickParticleList (mixin target): ticks each particle and drops the dead ones. */
    private void tickParticleList(Collection<Particle> list) {
        Iterator<Particle> it = list.iterator();
        while (it.hasNext()) {
            Particle particle = it.next();
            particle.m_5989_();
            if (!particle.m_107276_()) it.remove();
        }
    }
}
