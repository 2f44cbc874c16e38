// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt: only the members this mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;
    @Nullable private ServerPlayer cause;
    private float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }
    public boolean isVisualOnly() { return visualOnly; }
    public void m_20879_(@Nullable ServerPlayer cause) { this.cause = cause; }
    @Nullable public ServerPlayer m_20870_() { return cause; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    @Override public void m_8119_() { super.m_8119_(); if (--life < 0) m_146870_(); }
}
