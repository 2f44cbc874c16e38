// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.GojoSatoruRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class GojoSatoruRenderer extends GeoEntityRenderer<GojoSatoruEntity> {
    public GojoSatoruRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
