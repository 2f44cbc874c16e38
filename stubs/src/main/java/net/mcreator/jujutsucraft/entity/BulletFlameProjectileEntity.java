// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.BulletFlameProjectileEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class BulletFlameProjectileEntity extends AbstractArrow {
    public BulletFlameProjectileEntity(EntityType<? extends BulletFlameProjectileEntity> type, Level world) {
        super(type, world);
    }
}
