// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.HanamiRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HanamiRenderer extends GeoEntityRenderer<HanamiEntity> {
    public HanamiRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
