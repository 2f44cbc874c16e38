// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();
    default T value() { return m_203334_(); }
    Optional<ResourceKey<T>> m_203543_();
    boolean m_203656_(TagKey<T> tag);
    default boolean is(TagKey<T> tag) { return m_203656_(tag); }

    /** direct */
    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    final class Direct<T> implements Holder<T> {
        private final T value;
        public Direct(T value) { this.value = value; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        public Reference(Registry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }
        @Override public T m_203334_() { return value; }
        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        public ResourceKey<T> key() { return key; }
        @Override public boolean m_203656_(TagKey<T> tag) { return owner != null && owner.isInTag(tag, value); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
