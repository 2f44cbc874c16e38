// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.MaxElephantEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class MaxElephantEntity extends Monster {
    public MaxElephantEntity(EntityType<? extends MaxElephantEntity> type, Level world) {
        super(type, world);
    }
}
