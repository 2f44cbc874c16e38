// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** An explosion as its source, centre, radius and whether it breaks blocks (kept; the blast itself is not simulated). */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;

    /**
     * The block interaction is dropped; the game keeps and applies it.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.x = x; this.y = y; this.z = z; this.radius = radius; this.fire = fire;
    }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }
}
