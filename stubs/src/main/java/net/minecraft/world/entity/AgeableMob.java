// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public int m_146764_() { return age; }
    public void m_146762_(int age) { this.age = age; }
    public boolean m_6162_() { return age < 0; }
    public void m_6863_(boolean baby) { m_146762_(baby ? -24000 : 0); }
}
