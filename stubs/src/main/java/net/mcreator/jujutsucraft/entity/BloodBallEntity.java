// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.BloodBallEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class BloodBallEntity extends Monster implements GeoEntity {
    public BloodBallEntity(EntityType<? extends BloodBallEntity> type, Level world) {
        super(type, world);
    }
}
