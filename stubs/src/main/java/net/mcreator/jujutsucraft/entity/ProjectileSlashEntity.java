// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.ProjectileSlashEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class ProjectileSlashEntity extends Monster {
    public ProjectileSlashEntity(EntityType<? extends ProjectileSlashEntity> type, Level world) {
        super(type, world);
    }

    public static final EntityDataAccessor<Integer> DATA_mode = SynchedEntityData.m_135353_(ProjectileSlashEntity.class, EntityDataSerializers.f_135028_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_mode, 0);
    }
}
