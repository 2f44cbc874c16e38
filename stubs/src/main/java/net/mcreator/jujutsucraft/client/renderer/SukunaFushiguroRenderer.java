// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.SukunaFushiguroRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SukunaFushiguroRenderer extends GeoEntityRenderer<SukunaFushiguroEntity> {
    public SukunaFushiguroRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
