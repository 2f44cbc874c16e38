// Stand-in for Forge 1.20.1's net.minecraftforge.registries.ForgeRegistries: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.core.particles.ParticleType;

/** Views over the game's registry stores (C's {@code BuiltInRegistries}), looked up by id. */
public class ForgeRegistries {
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = view("sound_event", () -> BuiltInRegistries.SOUND_EVENT);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = view("mob_effect", () -> BuiltInRegistries.MOB_EFFECT);
    public static final IForgeRegistry<Block> BLOCKS = view("block", () -> BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = view("entity_type", () -> BuiltInRegistries.ENTITY_TYPE);
    public static final IForgeRegistry<Item> ITEMS = view("item", () -> BuiltInRegistries.ITEM);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = view("particle_type", () -> BuiltInRegistries.PARTICLE_TYPE);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = view("block_entity_type", () -> BuiltInRegistries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = view("menu", () -> BuiltInRegistries.MENU);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = view("attribute", () -> BuiltInRegistries.ATTRIBUTE);
    /** Not a Forge registry in 1.20.1 (vanilla only), kept here so DeferredRegister can reach its store. */
    static final IForgeRegistry<CreativeModeTab> CREATIVE_MODE_TABS = view("creative_mode_tab", () -> BuiltInRegistries.CREATIVE_MODE_TAB);

    /** Every view, in the game's registration order (entity types before items, so spawn eggs find them). */
    public static List<IForgeRegistry<?>> all() {
        return List.of(SOUND_EVENTS, MOB_EFFECTS, BLOCKS, ENTITY_TYPES, ITEMS, PARTICLE_TYPES, BLOCK_ENTITY_TYPES,
                MENU_TYPES, ATTRIBUTES, CREATIVE_MODE_TABS);
    }

    /** The view whose registry id ({@code minecraft:item}, ...) is the given one, or null. */
    public static IForgeRegistry<?> byName(ResourceLocation registryName) {
        for (IForgeRegistry<?> r : all()) {
            if (r.getRegistryName().equals(registryName)) return r;
        }
        return null;
    }

    private static <T> IForgeRegistry<T> view(String path, Supplier<? extends Registry<T>> store) {
        return new ForgeRegistry<>(new ResourceLocation("minecraft", path), store);
    }
}
