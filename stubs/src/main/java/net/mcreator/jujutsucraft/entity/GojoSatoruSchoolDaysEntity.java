// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.GojoSatoruSchoolDaysEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class GojoSatoruSchoolDaysEntity extends Monster {
    public GojoSatoruSchoolDaysEntity(EntityType<? extends GojoSatoruSchoolDaysEntity> type, Level world) {
        super(type, world);
    }

    public static final EntityDataAccessor<Boolean> DATA_awaking = SynchedEntityData.m_135353_(GojoSatoruSchoolDaysEntity.class, EntityDataSerializers.f_135035_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_awaking, false);
    }
}
