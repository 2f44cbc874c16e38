// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
}
