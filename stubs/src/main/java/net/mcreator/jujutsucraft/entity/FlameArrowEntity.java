// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.FlameArrowEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class FlameArrowEntity extends AbstractArrow {
    public FlameArrowEntity(EntityType<? extends FlameArrowEntity> type, Level world) {
        super(type, world);
    }
}
