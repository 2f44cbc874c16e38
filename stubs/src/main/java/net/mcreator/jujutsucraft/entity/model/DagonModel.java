// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.model.DagonModel: only the members this mod calls.
package net.mcreator.jujutsucraft.entity.model;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class DagonModel extends GeoModel<DagonEntity> {
    /** The texture named by the entity's current texture (a mixin swaps it in phase two). */
    public ResourceLocation getTextureResource(DagonEntity entity) {
        return new ResourceLocation("jujutsucraft", "textures/entities/" + entity.getTexture() + ".png");
    }
}
