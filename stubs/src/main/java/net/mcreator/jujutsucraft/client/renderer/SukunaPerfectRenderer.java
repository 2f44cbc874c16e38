// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.SukunaPerfectRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SukunaPerfectRenderer extends GeoEntityRenderer<SukunaPerfectEntity> {
    public SukunaPerfectRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }

    /** How far the body tips over while dying, in degrees (a mixin changes it). */
    @Override
    public float getDeathMaxRotation(SukunaPerfectEntity animatable) {
        return super.getDeathMaxRotation(animatable);
    }
}
