// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.NueEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class NueEntity extends Monster {
    public NueEntity(EntityType<? extends NueEntity> type, Level world) {
        super(type, world);
    }
}
