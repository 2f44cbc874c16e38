// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.EntityLightBeam2Entity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityLightBeam2Entity extends Monster {
    public EntityLightBeam2Entity(EntityType<? extends EntityLightBeam2Entity> type, Level world) {
        super(type, world);
    }
}
