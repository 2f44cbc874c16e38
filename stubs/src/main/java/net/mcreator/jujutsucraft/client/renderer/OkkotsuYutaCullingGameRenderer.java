// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.OkkotsuYutaCullingGameRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class OkkotsuYutaCullingGameRenderer extends GeoEntityRenderer<OkkotsuYutaCullingGameEntity> {
    public OkkotsuYutaCullingGameRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
