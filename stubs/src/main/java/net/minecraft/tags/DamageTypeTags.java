// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}
    public static final TagKey<DamageType> f_268524_ = m_269522_("is_projectile");

    public static final TagKey<DamageType> f_268745_ = m_269522_("is_fire");
    public static final TagKey<DamageType> f_268490_ = m_269522_("bypasses_armor");

    private static TagKey<DamageType> m_269522_(String name) { return TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation(name)); }
}
