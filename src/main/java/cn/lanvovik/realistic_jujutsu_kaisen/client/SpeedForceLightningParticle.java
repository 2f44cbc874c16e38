/*
 * Client-only textured particle. The constructor gives it light drag, no gravity, and a random
 * lifetime, size and roll, then picks its first sprite. Each tick re-picks the sprite by age, so
 * the spark runs through its sprite set before it dies. Its light level is fixed at maximum. The
 * nested Provider keeps the sprite set and builds one particle per spawn request.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Short, full-bright spark left along the Speed Force lightning bolts and around its user.
 */
@OnlyIn(Dist.CLIENT)
public class SpeedForceLightningParticle extends TextureSheetParticle {
    /**
     * The same set the Provider was given. It is kept so that the tick can pick a new frame from
     * it.
     */
    private final SpriteSet sprites;

    protected SpeedForceLightningParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = spriteSet;
        // Speed is multiplied by 0.9 each tick, so the spawn velocity fades quickly.
        this.f_172258_ = 0.9F; // friction
        // No gravity: the spark moves only by its spawn velocity.
        this.f_107226_ = 0.0F;
        // The particle lives 4 to 7 ticks, a brief flash.
        this.f_107225_ = 4 + level.f_46441_.m_188503_(4);
        // Size ranges from 0.1 up to just under 0.18.
        this.f_107663_ = 0.1F + level.f_46441_.m_188501_() * 0.08F;
        // Random roll anywhere in a full turn, 0 to 2π radians.
        this.f_107231_ = level.f_46441_.m_188501_() * (float) Math.PI * 2.0F;
        // Age is 0 here, so this picks the first frame for age 0.
        this.m_108339_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Re-picked after the base tick has advanced the age, so the frame follows the age through
        // the 4 to 7 tick life.
        this.m_108339_(this.sprites);
    }

    @Override
    public int m_6355_(float partialTick) {
        // Lightning glows: full block and sky light whatever the surroundings.
        return 0xF000F0;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        /**
         * The spawn velocities are passed to the particle unchanged.
         */
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SpeedForceLightningParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
