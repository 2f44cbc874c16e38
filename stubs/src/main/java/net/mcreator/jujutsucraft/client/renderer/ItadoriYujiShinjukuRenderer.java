// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.ItadoriYujiShinjukuRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ItadoriYujiShinjukuRenderer extends GeoEntityRenderer<ItadoriYujiShinjukuEntity> {
    public ItadoriYujiShinjukuRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
