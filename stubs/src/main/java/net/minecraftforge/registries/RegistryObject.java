// Stand-in for Forge 1.20.1's net.minecraftforge.registries.RegistryObject: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/** A handle on a registry entry by id; {@link #get()} reads the store each time. */
public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final IForgeRegistry<?> registry;

    RegistryObject(ResourceLocation name, IForgeRegistry<?> registry) {
        this.name = name;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry);
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        // Asks the registry on every call, where Forge's object caches the value it is given when
        // the registry event fires.
        return registry.containsKey(name) ? (T) registry.getValue(name) : null;
    }

    @Override
    public T get() {
        T value = lookup();
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return name;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T value = lookup();
        if (value != null) consumer.accept(value);
    }

    public T orElse(T other) {
        T value = lookup();
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        // Also requires the same registry view, where Forge compares the names alone.
        return o instanceof RegistryObject<?> r && r.name.equals(name) && r.registry == registry;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
