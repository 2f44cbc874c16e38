// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.FloatGoal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; m_7021_(EnumSet.of(Flag.JUMP)); }
    @Override public boolean m_8036_() { return mob.m_20069_() || mob.m_20077_(); }
    /**
     * This sets upward speed every tick, while the game jumps on 80% of ticks.
     */
    @Override public void m_8037_() { mob.m_20334_(mob.m_20184_().f_82479_, 0.04D, mob.m_20184_().f_82481_); }
}
