// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    /**
     * Each fluid has only one state here, while the game's flowing fluids have one state per
     * level.
     */
    private final FluidState defaultState;
    private final boolean source;

    public Fluid() { this(true); }
    protected Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    /** defaultFluidState */
    public final FluidState m_76145_() { return defaultState; }
    public boolean m_7444_(FluidState state) { return source; }
    public boolean m_205067_(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.isInTag(tag, this); }

    @Override public String toString() { return "Fluid{" + BuiltInRegistries.FLUID.m_7981_(this) + "}"; }
}
