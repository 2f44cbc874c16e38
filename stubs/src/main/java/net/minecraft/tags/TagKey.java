// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: only the members this mod calls.
package net.minecraft.tags;

import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    public final ResourceKey<? extends Registry<T>> f_203867_;
    public final ResourceLocation f_203868_;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.f_203867_ = registry;
        this.f_203868_ = location;
    }

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // This makes a new key on each call, where the game interns keys so that equal keys are
        // one object; compare keys with equals, not ==.
        return new TagKey<>(registry, location);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TagKey<?> t && t.f_203867_ == f_203867_ && t.f_203868_.equals(f_203868_);
    }
    @Override public int hashCode() { return Objects.hash(f_203867_, f_203868_); }
    @Override public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
