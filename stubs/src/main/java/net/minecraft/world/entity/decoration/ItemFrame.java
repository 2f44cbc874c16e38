// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.ItemFrame: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
}
