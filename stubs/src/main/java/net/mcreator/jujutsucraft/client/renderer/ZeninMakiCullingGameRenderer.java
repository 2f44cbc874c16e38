// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.ZeninMakiCullingGameRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ZeninMakiCullingGameRenderer extends GeoEntityRenderer<ZeninMakiCullingGameEntity> {
    public ZeninMakiCullingGameRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
