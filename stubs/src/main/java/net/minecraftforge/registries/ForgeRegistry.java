// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistry: a view over a game Registry store.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/** All reads and writes go to the {@code BuiltInRegistries} store, so Forge and vanilla lookups agree. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Supplier<? extends Registry<V>> store;

    public ForgeRegistry(ResourceLocation name, Supplier<? extends Registry<V>> store) {
        this.name = name;
        this.store = store;
    }

    /** The game's store behind this view. */
    public Registry<V> getStore() {
        return store.get();
    }

    @Override
    public ResourceLocation getRegistryName() {
        return name;
    }

    @Override
    public V getValue(ResourceLocation key) {
        return key == null ? null : getStore().get(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : getStore().getKey(value);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return key != null && getStore().keySet().contains(key);
    }

    @Override
    public Collection<V> getValues() {
        // Builds a new mutable list on each call, where Forge returns an unmodifiable view of its
        // values.
        List<V> out = new ArrayList<>();
        for (ResourceLocation key : getStore().keySet()) out.add(getStore().get(key));
        return out;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public void register(ResourceLocation key, V value) {
        getStore().register(key, value);
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }
}
