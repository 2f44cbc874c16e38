/*
 * Gives GeckoLib the model and animation files from the jujutsucraft namespace, while the texture
 * comes from this mod's own namespace. Each getter ignores the entity and builds a new location on
 * every call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KashimoShojoModel extends GeoModel<KashimoShojoEntity> {
    @Override
    public ResourceLocation getAnimationResource(KashimoShojoEntity entity) {
        return new ResourceLocation("jujutsucraft", "animations/human.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(KashimoShojoEntity entity) {
        return new ResourceLocation("jujutsucraft", "geo/human.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(KashimoShojoEntity entity) {
        return new ResourceLocation("realistic_jujutsu_kaisen", "textures/entity/kashimo_shojo.png");
    }
}
