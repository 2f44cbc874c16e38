/*
 * Reshapes the creative-mode tabs of the jujutsucraft namespace as each one is built on the mod
 * event bus. It takes one existing spawn egg out of the cursed-spirits tab, and places this mod's
 * spawn eggs and its cage item next to related jujutsucraft entries. Every block first compares
 * the event's tab key, so one call only changes the tab being built at that moment. The private
 * putAfter and putBefore helpers look up an anchor item by id and insert the new stack beside it.
 * When the anchor is not registered, they hand the stack to m_246342_ instead.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModBusEvents {

    /**
     * Runs once for each tab that is built. The cursed-spirits key matches three separate if
     * blocks, and their source order decides the final layout of that tab.
     */
    @SubscribeEvent
    public static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // 把不符合原版道体的生物刷怪蛋从灵体创造栏移出
        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft_cursed_spirits"))) {
            ItemLike smallpoxDeityEgg = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "cursed_spirit_grade_012_spawn_egg"));
            // The egg is matched by a new single stack of the same item. A null lookup leaves the
            // tab unchanged.
            if (smallpoxDeityEgg != null) event.getEntries().remove(new ItemStack(smallpoxDeityEgg));
        }

        // 添加蛋
        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft_other_entities"))) {
            ItemLike chosoEgg = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "choso_spawn_egg"));
            ItemStack ourEgg = new ItemStack(ModItems.CHOSO_SHINJUKU_SPAWN_EGG.get());
            // The choso egg becomes an anchor only when the lookup is non-null and containsKey
            // confirms the id is registered. In every other case the egg goes through m_246342_
            // with no position.
            if (chosoEgg != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsucraft", "choso_spawn_egg"))) {
                // PARENT_AND_SEARCH_TABS makes the inserted egg visible both in this tab and in
                // the search tab.
                event.getEntries().putAfter(new ItemStack(chosoEgg), ourEgg, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.m_246342_(ourEgg);
            }
        }

        // This tab key is tested three times. The blocks run in source order, so the third-nerf
        // egg is already in the tab before the anchors of the last cursed-spirits block look for it.
        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft_cursed_spirits"))) {
            ItemLike sukunaPerfectEgg = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "sukuna_perfect_spawn_egg"));
            ItemStack ourEgg = new ItemStack(ModItems.SUKUNA_PERFECT_THIRD_NERF_SPAWN_EGG.get());
            // The third-nerf egg is placed right after the jujutsucraft perfect egg. The last
            // cursed-spirits block then uses it as the anchor for the fifth-nerf and Heian eggs.
            if (sukunaPerfectEgg != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsucraft", "sukuna_perfect_spawn_egg"))) {
                event.getEntries().putAfter(new ItemStack(sukunaPerfectEgg), ourEgg, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.m_246342_(ourEgg);
            }
        }

        // Six independent helper calls fill the sorcerer tab, so a missing anchor only moves its
        // own egg. For example, the Movie Zero egg lands just ahead of the school-days Gojo egg,
        // and the Unsealed egg lands ahead of the plain Gojo egg.
        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft_jujutsu_sorcerer"))) {
            putBefore(event, "gojo_satoru_school_days_spawn_egg", ModItems.GOJO_SATORU_MOVIE_ZERO_SPAWN_EGG.get());
            putBefore(event, "gojo_satoru_spawn_egg", ModItems.GOJO_SATORU_UNSEALED_SPAWN_EGG.get());

            putAfter(event, "itadori_yuji_shinjuku_spawn_egg", ModItems.ITADORI_YUJI_ENDING_SPAWN_EGG.get());
            putAfter(event, "okkotsu_yuta_culling_game_spawn_egg", ModItems.OKKOTSU_YUTA_SHINJUKU_SPAWN_EGG.get());

            putBefore(event, "zenin_maki_culling_game_spawn_egg", ModItems.ZENIN_MAKI_DAIGAN_SPAWN_EGG.get());
            putAfter(event, "todo_aoi_spawn_egg", ModItems.TODO_AOI_SHINJUKU_SPAWN_EGG.get());
        }

        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft_cursed_spirits"))) {
            putBefore(event, "sukuna_fushiguro_spawn_egg", ModItems.SUKUNA_FUSHIGURO_CULLING_GAME_SPAWN_EGG.get());
            putBefore(event, "sukuna_spawn_egg", ModItems.SUKUNA_JUVENILE_SPAWN_EGG.get());

            // These two lines chain off this mod's own eggs, so there is no registry lookup. When
            // every anchor is found, the tab reads: perfect egg, third nerf, fifth nerf, Heian.
            // Each putAfter anchors on the egg placed by the step before it, so swapping the two
            // lines would leave the Heian egg without its anchor.
            event.getEntries().putAfter(new ItemStack(ModItems.SUKUNA_PERFECT_THIRD_NERF_SPAWN_EGG.get()), new ItemStack(ModItems.SUKUNA_PERFECT_FIFTH_NERF_SPAWN_EGG.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            event.getEntries().putAfter(new ItemStack(ModItems.SUKUNA_PERFECT_FIFTH_NERF_SPAWN_EGG.get()), new ItemStack(ModItems.SUKUNA_PERFECT_HEIAN_SPAWN_EGG.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        // In the main jujutsucraft tab, the Sukuna cage follows the sukuna_finger item whenever
        // that item is registered.
        if (event.getTabKey() == ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("jujutsucraft", "jujutsu_craft"))) {
            ItemLike sukunaFinger = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", "sukuna_finger"));
            ItemStack cageStack = new ItemStack(ModItems.SUKUNA_CAGE.get());
            if (sukunaFinger != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsucraft", "sukuna_finger"))) {
                event.getEntries().putAfter(new ItemStack(sukunaFinger), cageStack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            } else {
                event.m_246342_(cageStack);
            }
        }
    }

    private static void putAfter(BuildCreativeModeTabContentsEvent event, String baseId, ItemLike item) {
        ItemLike base = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", baseId));
        ItemStack stack = new ItemStack(item);
        if (base != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsucraft", baseId))) {
            event.getEntries().putAfter(new ItemStack(base), stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        } else {
            event.m_246342_(stack);
        }
    }

    /**
     * Same lookup and fallback as putAfter; the only difference is that the stack goes in ahead of
     * the anchor.
     */
    private static void putBefore(BuildCreativeModeTabContentsEvent event, String baseId, ItemLike item) {
        ItemLike base = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", baseId));
        ItemStack stack = new ItemStack(item);
        if (base != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("jujutsucraft", baseId))) {
            event.getEntries().putBefore(new ItemStack(base), stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        } else {
            event.m_246342_(stack);
        }
    }
}
