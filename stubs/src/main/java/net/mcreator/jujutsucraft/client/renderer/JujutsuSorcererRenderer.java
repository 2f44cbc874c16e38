// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.JujutsuSorcererRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class JujutsuSorcererRenderer extends GeoEntityRenderer<JujutsuSorcererEntity> {
    public JujutsuSorcererRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
