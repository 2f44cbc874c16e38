// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.layer.GeoRenderLayer: only the members this mod calls.
package software.bernie.geckolib.renderer.layer;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** A layer of a GeckoLib renderer; drawing does nothing. */
public class GeoRenderLayer<T extends GeoAnimatable> {
    protected final GeoRenderer<T> renderer;

    public GeoRenderLayer(GeoRenderer<T> renderer) {
        this.renderer = renderer;
    }

}
