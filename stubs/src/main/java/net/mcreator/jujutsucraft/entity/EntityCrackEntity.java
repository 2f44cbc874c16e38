// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.EntityCrackEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityCrackEntity extends Monster {
    public EntityCrackEntity(EntityType<? extends EntityCrackEntity> type, Level world) {
        super(type, world);
    }
}
