// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Answers from the stores in BuiltInRegistries (one world, so one access). */
public class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    /** registryOrThrow */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked") ResourceKey<? extends Registry<E>> k = (ResourceKey<? extends Registry<E>>) key;
        // An unknown key gets a new empty store; the game throws.
        return BuiltInRegistries.lookup(k);
    }
}
