// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.FushiguroTojiBugEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class FushiguroTojiBugEntity extends Monster {
    public FushiguroTojiBugEntity(EntityType<? extends FushiguroTojiBugEntity> type, Level world) {
        super(type, world);
    }
}
