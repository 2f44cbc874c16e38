// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * These values are only stored; no hit code here reads them.
 */
public class AbstractArrow extends Projectile {
    private double baseDamage = 2.0D;
    private int knockback;
    private boolean crit;
    private byte pierceLevel;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    public void m_36781_(double damage) { baseDamage = damage; }
    public void m_36735_(int knockback) { this.knockback = knockback; }
    public void m_36762_(boolean crit) { this.crit = crit; }
    public void m_36767_(byte pierce) { this.pierceLevel = pierce; }
}
