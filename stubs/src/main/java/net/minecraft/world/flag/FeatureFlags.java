// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlags: the default flag set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}

    /** VANILLA_SET / DEFAULT_FLAGS: the vanilla feature. */
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(1L);
    public static final FeatureFlagSet f_244377_ = f_244332_;
}
