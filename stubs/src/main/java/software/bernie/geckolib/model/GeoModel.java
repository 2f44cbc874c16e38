// Stand-in for GeckoLib 4's software.bernie.geckolib.model.GeoModel: only the members this mod calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** Where an animatable's model, texture and animation come from; subclasses give the locations (none by default). */
public class GeoModel<T extends GeoAnimatable> {
    /**
     * Null here; these are abstract in GeckoLib.
     */
    public ResourceLocation getModelResource(T animatable) {
        return null;
    }

    public ResourceLocation getTextureResource(T animatable) {
        return null;
    }

    public ResourceLocation getAnimationResource(T animatable) {
        return null;
    }
}
