// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.UraumeRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.UraumeEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class UraumeRenderer extends GeoEntityRenderer<UraumeEntity> {
    public UraumeRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
