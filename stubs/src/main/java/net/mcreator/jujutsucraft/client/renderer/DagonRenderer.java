// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.DagonRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.mcreator.jujutsucraft.entity.model.DagonModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DagonRenderer extends GeoEntityRenderer<DagonEntity> {
    public DagonRenderer(EntityRendererProvider.Context context) {
        super(context, new DagonModel());
    }
}
