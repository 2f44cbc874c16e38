// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.UraumeHeianEntity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class UraumeHeianEntity extends Monster {
    public UraumeHeianEntity(EntityType<? extends UraumeHeianEntity> type, Level world) {
        super(type, world);
    }
}
