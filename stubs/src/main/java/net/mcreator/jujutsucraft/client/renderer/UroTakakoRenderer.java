// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.UroTakakoRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.UroTakakoEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class UroTakakoRenderer extends GeoEntityRenderer<UroTakakoEntity> {
    public UroTakakoRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
