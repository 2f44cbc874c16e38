/*
 * Defines a tinted, translucent smoke particle that drifts upward, grows and fades out, plus the
 * Provider that builds it with a shared sprite set. The constructor randomises motion, size,
 * lifetime and rotation; each tick re-picks the sprite and lowers alpha in the second half of
 * life, while m_5902_ scales the size by age.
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

@OnlyIn(Dist.CLIENT)
public class BlueSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected BlueSmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet spriteSet) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = spriteSet;
        this.f_172258_ = 0.95F; // friction
        this.f_107226_ = 0.0F;
        // Adds random sideways drift of up to 0.015 either way on x and z, and an upward push of
        // 0.028 to 0.048, on top of the spawn velocity.
        this.f_107215_ += (level.f_46441_.m_188500_() - 0.5) * 0.03;
        this.f_107216_ += 0.028 + level.f_46441_.m_188500_() * 0.02;
        this.f_107217_ += (level.f_46441_.m_188500_() - 0.5) * 0.03;
        // Base size falls between 0.15 and 0.22; m_5902_ scales this stored value rather than a
        // changing one.
        this.startSize = 0.15F + level.f_46441_.m_188501_() * 0.07F;
        this.f_107225_ = 10 + level.f_46441_.m_188503_(8);
        this.f_107230_ = 0.92F; // slightly translucent smoke wisp
        this.f_107231_ = level.f_46441_.m_188501_() * (float) Math.PI * 2.0F;
        this.m_107253_(0.35F, 0.66F, 1.0F);
        this.m_108339_(spriteSet);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.m_108339_(this.sprites);
        // Fade out over the second half of the lifetime.
        if (this.f_107224_ >= this.f_107225_ / 2) {
            // t runs from 0 at half life to 1 at the end, and alpha eases as 0.92 × (1 − t²); with
            // lifetime 16, age 12 gives t = 0.5 and alpha 0.69. Math.max keeps the division valid
            // when half the lifetime is 0.
            float t = Math.min(1.0F, (float)(this.f_107224_ - this.f_107225_ / 2) / (float)Math.max(1, this.f_107225_ / 2));
            this.f_107230_ = 0.92F * (1.0F - t * t);
        }
    }

    @Override
    public float m_5902_(float scaleFactor) {
        float life = (float)this.f_107224_ / (float)Math.max(1, this.f_107225_);
        // Size grows linearly from 0.55× at birth to 1.8× at full life, so a start size of 0.2
        // ends at 0.36; Math.max guards a zero lifetime.
        return this.startSize * (0.55F + 1.25F * life);
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new BlueSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
