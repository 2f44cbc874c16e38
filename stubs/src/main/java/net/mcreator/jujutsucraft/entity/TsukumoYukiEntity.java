// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.TsukumoYukiEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class TsukumoYukiEntity extends Monster implements GeoEntity {
    public TsukumoYukiEntity(EntityType<? extends TsukumoYukiEntity> type, Level world) {
        super(type, world);
    }

    /** The attribute set of this type: the game's monster attributes. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_();
    }
}
