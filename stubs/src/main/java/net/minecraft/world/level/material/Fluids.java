// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = BuiltInRegistries.FLUID.register(new ResourceLocation("empty"), new Fluid(false));
    public static final Fluid FLOWING_WATER = BuiltInRegistries.FLUID.register(new ResourceLocation("flowing_water"), new Fluid(false));
    public static final Fluid WATER = BuiltInRegistries.FLUID.register(new ResourceLocation("water"), new Fluid(true));
    public static final Fluid FLOWING_LAVA = BuiltInRegistries.FLUID.register(new ResourceLocation("flowing_lava"), new Fluid(false));
    public static final Fluid LAVA = BuiltInRegistries.FLUID.register(new ResourceLocation("lava"), new Fluid(true));

    static {
        // The vanilla fluid tags (data/minecraft/tags/fluids/*.json).
        BuiltInRegistries.FLUID.bindTag(FluidTags.f_13131_, WATER, FLOWING_WATER);
        // Both tags are bound once, when this class loads, whereas the game fills its fluid tags
        // from data packs at each reload.
        BuiltInRegistries.FLUID.bindTag(FluidTags.f_13132_, LAVA, FLOWING_LAVA);
    }
}
