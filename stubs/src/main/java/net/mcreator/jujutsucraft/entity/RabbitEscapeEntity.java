// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.RabbitEscapeEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class RabbitEscapeEntity extends Monster {
    public RabbitEscapeEntity(EntityType<? extends RabbitEscapeEntity> type, Level world) {
        super(type, world);
    }
}
