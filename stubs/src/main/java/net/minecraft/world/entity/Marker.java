// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Marker: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<?> type, Level level) { super(type, level); }
}
