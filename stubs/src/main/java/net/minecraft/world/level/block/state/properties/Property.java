// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/**
 * Identity equality here, not name and class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String m_61708_() { return name; }
    public Class<T> m_61709_() { return clazz; }
    /** getPossibleValues, in order; the first is the value of a fresh state. */
    public abstract Collection<T> m_6908_();

    @Override public String toString() { return "Property{name=" + name + ", clazz=" + clazz.getSimpleName() + "}"; }
}
