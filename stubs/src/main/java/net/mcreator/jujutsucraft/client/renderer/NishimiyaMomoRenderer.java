// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.NishimiyaMomoRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.NishimiyaMomoEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NishimiyaMomoRenderer extends GeoEntityRenderer<NishimiyaMomoEntity> {
    public NishimiyaMomoRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
