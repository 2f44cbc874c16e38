// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    /**
     * Never sets fire or strikes entities, unlike the game's bolt.
     */
    @Override public void m_8119_() { super.m_8119_(); if (--life < 0) m_146870_(); }
}
