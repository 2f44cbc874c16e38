// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.NanamiKentoRenderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.NanamiKentoEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NanamiKentoRenderer extends GeoEntityRenderer<NanamiKentoEntity> {
    public NanamiKentoRenderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
