// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Display: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Display extends Entity {
    public Display(EntityType<?> type, Level level) { super(type, level); }
}
