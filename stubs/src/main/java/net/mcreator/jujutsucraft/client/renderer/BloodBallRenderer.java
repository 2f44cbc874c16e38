// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.BloodBallRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.BloodBallEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BloodBallRenderer extends GeoEntityRenderer<BloodBallEntity> {
    public BloodBallRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }

    /** The blood ball's texture (a mixin overwrites this). */
    @Override
    public ResourceLocation getTextureLocation(BloodBallEntity entity) {
        return new ResourceLocation("jujutsucraft", "textures/entities/tex_darkred.png");
    }
}
