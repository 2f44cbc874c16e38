// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animatable.GeoAnimatable: only the members this mod calls.
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/** Something GeckoLib animates. Animations never play here; the methods default to doing nothing. */
public interface GeoAnimatable {
    default void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    /**
     * Null here; abstract in GeckoLib.
     */
    default AnimatableInstanceCache getAnimatableInstanceCache() {
        return null;
    }

}
