// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.InumakiTogeRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.InumakiTogeEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class InumakiTogeRenderer extends GeoEntityRenderer<InumakiTogeEntity> {
    public InumakiTogeRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
