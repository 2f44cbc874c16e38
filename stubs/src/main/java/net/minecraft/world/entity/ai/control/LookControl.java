// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Keeps where the mob wants to look; tick turns the head there at once. */
public class LookControl {
    protected final Mob f_24937_;
    protected double f_24941_, f_24942_, f_24943_;
    protected boolean looking;

    public LookControl(Mob mob) { this.f_24937_ = mob; }
    public void m_24946_(double x, double y, double z) { f_24941_ = x; f_24942_ = y; f_24943_ = z; looking = true; }
    /**
     * yMax and xMax are ignored here, while the game uses them to limit turn speed.
     */
    public void m_24960_(Entity e, float yMax, float xMax) { m_24946_(e.m_20185_(), e.m_20188_(), e.m_20189_()); }
    public void m_8128_() {
        if (!looking) return;
        looking = false;
        double dx = f_24941_ - f_24937_.m_20185_(), dz = f_24943_ - f_24937_.m_20189_();
        if (dx * dx + dz * dz > 1.0E-7) f_24937_.m_5616_((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }
}
