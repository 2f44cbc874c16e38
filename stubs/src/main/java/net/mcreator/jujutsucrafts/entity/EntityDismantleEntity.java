// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.EntityDismantleEntity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityDismantleEntity extends Monster {
    public EntityDismantleEntity(EntityType<? extends EntityDismantleEntity> type, Level world) {
        super(type, world);
    }

    public static final EntityDataAccessor<Integer> DATA_size = SynchedEntityData.m_135353_(EntityDismantleEntity.class, EntityDataSerializers.f_135028_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_size, 0);
    }
}
