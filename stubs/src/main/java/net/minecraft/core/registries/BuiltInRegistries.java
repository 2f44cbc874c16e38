// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: only the members this mod calls.
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The stores of all registries, by registry key (also the data-driven ones such as damage types). */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultId) {
        Registry<T> r = new Registry<>(key, defaultId == null ? null : new ResourceLocation(defaultId));
        ALL.put(key, r);
        return r;
    }

    /**
     * Unknown ids give null until minecraft:air is registered; the game registers air at
     * bootstrap.
     */
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "minecraft:air");
    public static final Registry<Block> f_256975_ = BLOCK;
    public static final Registry<Item> ITEM = make(Registries.ITEM, "minecraft:air");
    public static final Registry<Item> f_257033_ = ITEM;
    /**
     * No default; the game's answers minecraft:pig for unknown ids.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, null);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    /**
     * No default; the game's answers minecraft:empty.
     */
    public static final Registry<Fluid> FLUID = make(Registries.FLUID, null);
    /** Data-driven in the game (damage_type json); held here so that lookups by key work. */
    public static final Registry<DamageType> DAMAGE_TYPE = make(Registries.DAMAGE_TYPE, null);

    /** Host method: the store for a registry key, created empty on first use for keys not listed above. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> lookup(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<T>>) k));
    }

    /** Host method: every store. */
    public static synchronized Collection<Registry<?>> all() { return Collections.unmodifiableCollection(ALL.values()); }
}
