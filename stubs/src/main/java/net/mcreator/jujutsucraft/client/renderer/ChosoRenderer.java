// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.ChosoRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ChosoRenderer extends GeoEntityRenderer<ChosoEntity> {
    public ChosoRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
