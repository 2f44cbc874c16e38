// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState: only the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid type;

    public FluidState(Fluid type) { this.type = type; }

    public boolean m_76178_() { return type == Fluids.EMPTY; }
    public boolean isEmpty() { return m_76178_(); }
    public boolean m_76170_() { return !m_76178_() && type.m_7444_(this); }
    public boolean m_205070_(TagKey<Fluid> tag) { return type.m_205067_(tag); }
}
