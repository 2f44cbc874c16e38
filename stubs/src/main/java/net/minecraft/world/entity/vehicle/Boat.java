// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.vehicle.Boat: only the members this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    public Boat(EntityType<?> type, Level level) { super(type, level); }
}
