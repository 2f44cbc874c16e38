// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.KashimoHajimeRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class KashimoHajimeRenderer extends GeoEntityRenderer<KashimoHajimeEntity> {
    public KashimoHajimeRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
