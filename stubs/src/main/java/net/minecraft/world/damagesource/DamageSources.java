// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources: the damage source factory of a level.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSources() { DamageTypes.bootstrap(); }

    /** source(key, direct, causing) */
    public DamageSource m_268998_(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        // A global registry lookup and a new source on each call; the game's DamageSources reads
        // the level's registry access and returns one cached source for keyless types such as
        // onFire.
        Holder<DamageType> holder = BuiltInRegistries.DAMAGE_TYPE.m_246971_(key);
        return new DamageSource(holder, direct, causing);
    }

    /** source(key) */
    public DamageSource m_269079_(ResourceKey<DamageType> key) { return m_268998_(key, null, null); }

    /** source(key, entity) */
    public DamageSource m_269298_(ResourceKey<DamageType> key, @Nullable Entity entity) { return m_268998_(key, entity, entity); }

    /** onFire */
    public DamageSource m_269549_() { return m_269079_(DamageTypes.f_268546_); }
    /** drown */
    public DamageSource m_269063_() { return m_269079_(DamageTypes.f_268722_); }
    /** fellOutOfWorld */
    public DamageSource m_269341_() { return m_269079_(DamageTypes.f_268724_); }
    /** generic */
    public DamageSource m_269264_() { return m_269079_(DamageTypes.f_268433_); }
    /** magic */
    public DamageSource m_269425_() { return m_269079_(DamageTypes.f_268515_); }
    /** wither */
    public DamageSource m_269251_() { return m_269079_(DamageTypes.f_268493_); }
    /** genericKill */
    public DamageSource m_287172_() { return m_269079_(DamageTypes.f_286979_); }
    public DamageSource genericKill() { return m_287172_(); }
    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) { return m_269298_(DamageTypes.f_268464_, mob); }
    /** playerAttack */
    public DamageSource m_269075_(Player player) { return m_269298_(DamageTypes.f_268566_, player); }
    /** thorns */
    public DamageSource m_269374_(Entity entity) { return m_269298_(DamageTypes.f_268556_, entity); }
}
