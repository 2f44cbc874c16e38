// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.IshigoriRyuRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class IshigoriRyuRenderer extends GeoEntityRenderer<IshigoriRyuEntity> {
    public IshigoriRyuRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
