// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.GojoSatoruEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class GojoSatoruEntity extends Monster implements GeoEntity {
    public GojoSatoruEntity(EntityType<? extends GojoSatoruEntity> type, Level world) {
        super(type, world);
    }

    private String texture = "";

    /** The texture name the renderer draws with. */
    public void setTexture(String texture) {
        this.texture = texture;
    }

    /** The attribute set of this type: the game's monster attributes. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_();
    }

    public static final EntityDataAccessor<Boolean> DATA_ghost = SynchedEntityData.m_135353_(GojoSatoruEntity.class, EntityDataSerializers.f_135035_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ghost, false);
    }
}
