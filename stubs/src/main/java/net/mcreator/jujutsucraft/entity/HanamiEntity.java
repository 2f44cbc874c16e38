// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.HanamiEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class HanamiEntity extends Monster implements GeoEntity {
    public HanamiEntity(EntityType<? extends HanamiEntity> type, Level world) {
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
}
