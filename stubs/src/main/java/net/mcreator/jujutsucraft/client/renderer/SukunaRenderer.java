// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.SukunaRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SukunaRenderer extends GeoEntityRenderer<SukunaEntity> {
    public SukunaRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
