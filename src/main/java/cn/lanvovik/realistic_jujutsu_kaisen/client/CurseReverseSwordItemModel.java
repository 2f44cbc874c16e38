/*
 * Gives GeckoLib the animation, geometry and texture locations for CurseReverseSwordItem. All
 * three are fixed glass sword paths in the jujutsucrafts namespace, so every instance of the item
 * looks the same.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.item.CurseReverseSwordItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the curse reverse sword; reuses the glass sword assets.
 */
public class CurseReverseSwordItemModel extends GeoModel<CurseReverseSwordItem> {

    @Override
    public ResourceLocation getAnimationResource(CurseReverseSwordItem animatable) {
        // The animatable argument is ignored here and in the two methods below, so no per-item
        // state changes the result.
        return new ResourceLocation("jujutsucrafts", "animations/glass_sword.animation.json");
    }

    @Override
    public ResourceLocation getModelResource(CurseReverseSwordItem animatable) {
        return new ResourceLocation("jujutsucrafts", "geo/glass_sword.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CurseReverseSwordItem animatable) {
        return new ResourceLocation("jujutsucrafts", "textures/item/glass_sword.png");
    }
}
