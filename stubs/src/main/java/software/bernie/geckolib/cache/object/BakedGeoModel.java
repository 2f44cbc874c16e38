// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.BakedGeoModel: only the members this mod calls.
package software.bernie.geckolib.cache.object;

/** A baked model; the stand-in loads no geometry. */
public class BakedGeoModel {
}
