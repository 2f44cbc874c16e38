// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animation.AnimatableManager: only the members this mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    /** Passed to registerControllers; no controller is ever added by this mod. */
    public static class ControllerRegistrar {
    }
}
