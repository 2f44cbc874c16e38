// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle: only the members this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A client particle with the game's motion rules (without block collision). Position fields keep the
 * game's Mojang names x/y/z and xo/yo/zo, which the mod's accessor mixin names; the rest use SRG names.
 */
public class Particle {
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    /** xd, yd, zd */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** onGround */
    protected boolean f_107218_;
    /** hasPhysics */
    protected boolean f_107219_ = true;
    /** removed */
    protected boolean f_107220_;
    /** age */
    protected int f_107224_;
    /** lifetime */
    protected int f_107225_;
    /** gravity */
    protected float f_107226_;
    /** rCol, gCol, bCol, alpha */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    /** roll, oRoll */
    protected float f_107231_;
    /** friction */
    protected float f_172258_ = 0.98F;
    /** speedUpWhenYMotionIsBlocked */
    protected boolean f_172259_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        // Uses Math.random where the game draws from the particle's own random source.
        this.f_107225_ = (int) (4.0F / ((float) Math.random() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107216_ = yd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107217_ = zd + (Math.random() * 2.0D - 1.0D) * 0.4D;
        double speed = (Math.random() + Math.random() + 1.0D) * 0.15D;
        double len = Math.sqrt(f_107215_ * f_107215_ + f_107216_ * f_107216_ + f_107217_ * f_107217_);
        this.f_107215_ = f_107215_ / len * speed * 0.4D;
        this.f_107216_ = f_107216_ / len * speed * 0.4D + 0.1D;
        this.f_107217_ = f_107217_ / len * speed * 0.4D;
    }

    /** setColor */
    public void m_107253_(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    /** tick: ages, falls by gravity, moves and slows by friction; removed when its lifetime is over. */
    public void m_5989_() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.f_107216_ -= 0.04D * (double) this.f_107226_;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            if (this.f_172259_ && this.y == this.yo) {
                this.f_107215_ *= 1.1D;
                this.f_107217_ *= 1.1D;
            }
            this.f_107215_ *= this.f_172258_;
            this.f_107216_ *= this.f_172258_;
            this.f_107217_ *= this.f_172258_;
            // The game sets onGround in move; this stub's move does not.
            if (this.f_107218_) {
                this.f_107215_ *= 0.7F;
                this.f_107217_ *= 0.7F;
            }
        }
    }

    /** move (no block collision in the stand-in) */
    public void m_6257_(double dx, double dy, double dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    /** getRenderType (the game's is abstract; opaque sheet here) */
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    /** getLightColor: drawing-only; 0, as the game gives where no light is known. */
    protected int m_6355_(float partialTick) {
        return 0;
    }

    /** remove */
    public void m_107274_() {
        this.f_107220_ = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !this.f_107220_;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
