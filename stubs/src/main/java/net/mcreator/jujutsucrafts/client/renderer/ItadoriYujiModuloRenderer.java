// Stand-in for the base mod's net.mcreator.jujutsucrafts.client.renderer.ItadoriYujiModuloRenderer: only the members this mod calls.
package net.mcreator.jujutsucrafts.client.renderer;

import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ItadoriYujiModuloRenderer extends GeoEntityRenderer<ItadoriYujiModuloEntity> {
    public ItadoriYujiModuloRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
