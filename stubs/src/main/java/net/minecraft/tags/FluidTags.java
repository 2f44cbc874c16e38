// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}
    public static final TagKey<Fluid> f_13131_ = m_203846_("water");
    public static final TagKey<Fluid> f_13132_ = m_203846_("lava");

    private static TagKey<Fluid> m_203846_(String name) { return TagKey.m_203882_(Registries.FLUID, new ResourceLocation(name)); }
}
