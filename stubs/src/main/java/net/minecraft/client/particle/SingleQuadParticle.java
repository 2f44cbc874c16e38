// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.SingleQuadParticle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SingleQuadParticle extends Particle {
    /** quadSize */
    protected float f_107663_ = 0.1F * ((float) Math.random() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    /** getQuadSize */
    public float m_5902_(float partialTick) {
        return f_107663_;
    }

    /** getU0, getU1, getV0, getV1 */
    protected float m_5970_() {
        // Fixed full-texture UVs; the game's take them from the sprite.
        return 0.0F;
    }

    protected float m_5952_() {
        return 1.0F;
    }

    protected float m_5951_() {
        return 0.0F;
    }

    protected float m_5950_() {
        return 1.0F;
    }
}
