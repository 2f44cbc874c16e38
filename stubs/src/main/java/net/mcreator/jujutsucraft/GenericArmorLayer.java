// Stand-in for the base mod's net.mcreator.jujutsucraft.GenericArmorLayer: only the members this mod calls.
package net.mcreator.jujutsucraft;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** A GeckoLib render layer of the base mod (drawing does nothing here). */
public class GenericArmorLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public GenericArmorLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }
}
