// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.CursedSpiritGrade05Entity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class CursedSpiritGrade05Entity extends Monster {
    public CursedSpiritGrade05Entity(EntityType<? extends CursedSpiritGrade05Entity> type, Level world) {
        super(type, world);
    }
}
