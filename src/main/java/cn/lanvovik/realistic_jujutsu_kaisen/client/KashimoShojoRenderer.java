/*
 * Renders KashimoShojoEntity with GeckoLib's dynamic entity renderer and KashimoShojoModel, adding
 * the GenericArmorLayer and GenericItemLayer render layers in that order.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;

import net.mcreator.jujutsucraft.GenericArmorLayer;
import net.mcreator.jujutsucraft.GenericItemLayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;

public class KashimoShojoRenderer extends DynamicGeoEntityRenderer<KashimoShojoEntity> {
    public KashimoShojoRenderer(EntityRendererProvider.Context context) {
        super(context, new KashimoShojoModel());
        this.addRenderLayer(new GenericArmorLayer(this));
        this.addRenderLayer(new GenericItemLayer(this));
    }
}
