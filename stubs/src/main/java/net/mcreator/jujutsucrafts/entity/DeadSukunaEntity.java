// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.DeadSukunaEntity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DeadSukunaEntity extends Monster {
    public DeadSukunaEntity(EntityType<? extends DeadSukunaEntity> type, Level world) {
        super(type, world);
    }
}
