// Stand-in for Forge 1.20.1's net.minecraftforge.common.util.Lazy: only the members this mod calls.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

/** A value made by its supplier on the first {@link #get()} and kept. */
public class Lazy<T> implements Supplier<T> {
    private Supplier<T> supplier;
    private T instance;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    @Override
    public synchronized T get() {
        if (supplier != null) {
            instance = supplier.get();
            supplier = null;
        }
        return instance;
    }
}
