// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** No path finding: keeps the wanted destination and speed; done once stopped or reached. */
public class PathNavigation {
    protected final Mob f_26494_;
    private double targetX, targetY, targetZ, speed;
    @Nullable private Entity targetEntity;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) { this.f_26494_ = mob; }
    /**
     * This always returns true and only stores the target; the game returns false when it can
     * build no path.
     */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetX = x; this.targetY = y; this.targetZ = z; this.speed = speed; this.targetEntity = null; this.moving = true; return true;
    }
    public boolean moveTo(double x, double y, double z, double speed) { return m_26519_(x, y, z, speed); }
    public boolean m_5624_(Entity e, double speed) {
        if (e == null) return false;
        m_26519_(e.m_20185_(), e.m_20186_(), e.m_20189_(), speed); this.targetEntity = e; return true;
    }
    public boolean moveTo(Entity e, double speed) { return m_5624_(e, speed); }
    public boolean m_26571_() {
        if (!moving) return true;
        if (targetEntity != null) { targetX = targetEntity.m_20185_(); targetY = targetEntity.m_20186_(); targetZ = targetEntity.m_20189_(); }
        // Done means a squared distance under 1; the game counts a null or finished path.
        return f_26494_.m_20275_(targetX, targetY, targetZ) < 1.0D;
    }
    public boolean isDone() { return m_26571_(); }
    public void m_26573_() { moving = false; targetEntity = null; }
    public void stop() { m_26573_(); }
}
