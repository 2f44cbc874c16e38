// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.Goal: only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public boolean m_8036_() { return false; }
    public boolean m_8045_() { return m_8036_(); }
    public boolean m_6767_() { return true; }
    public void m_8056_() { }
    public void m_8041_() { }
    public void m_8037_() { }
    public void m_7021_(EnumSet<Flag> set) { flags.clear(); flags.addAll(set); }
    public EnumSet<Flag> m_7684_() { return flags; }
    /**
     * This always halves; the game keeps the full count for goals that need an update every tick.
     */
    protected int m_183277_(int ticks) { return m_186073_(ticks); }
    protected static int m_186073_(int ticks) { return (ticks + 1) / 2; }
}
