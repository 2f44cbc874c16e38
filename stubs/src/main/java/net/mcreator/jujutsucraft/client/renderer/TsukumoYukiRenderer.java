// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.TsukumoYukiRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class TsukumoYukiRenderer extends GeoEntityRenderer<TsukumoYukiEntity> {
    public TsukumoYukiRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
