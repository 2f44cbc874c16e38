// Stand-in for the base mod's net.mcreator.jujutsucraft.client.renderer.CursedSpiritGrade012Renderer: only the members this mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade012Entity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class CursedSpiritGrade012Renderer extends GeoEntityRenderer<CursedSpiritGrade012Entity> {
    public CursedSpiritGrade012Renderer(EntityRendererProvider.Context context) {
        super(context, new GeoModel<>());
    }
}
