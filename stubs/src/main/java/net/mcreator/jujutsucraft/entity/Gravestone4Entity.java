// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.Gravestone4Entity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Gravestone4Entity extends Monster {
    public Gravestone4Entity(EntityType<? extends Gravestone4Entity> type, Level world) {
        super(type, world);
    }
}
