/*
 * Declares two creative-mode tabs for the realistic_jujutsu_kaisen namespace through one deferred
 * register: one lists the mod's stones, gems and other items, the other lists its spawn eggs. The
 * icon and the contents of each tab are given as lambdas, so the ModItems registry objects are
 * read only when a tab is built or filled, not when this class loads. The withTabsAfter calls set
 * the order: the item tab comes before the mob tab, and the mob tab comes before two tabs from
 * other namespaces. Neither tab exists until register hands the deferred register to an event bus.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state. The two RegistryObject fields are empty handles until Forge fires the
 * registry event for this deferred register, so calling get on them before that point is not
 * valid.
 */
public class ModCreativeModTabs {

    // 创建 DeferredRegister，命名空间必须与你的 modId 一致
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "realistic_jujutsu_kaisen");

    // 标签页 A：物品标签页
    public static final RegistryObject<CreativeModeTab> WHAT_IF_ITEM_TAB = CREATIVE_MODE_TABS.register("what_if_item",
            () -> CreativeModeTab.builder()
                    // 指定标签页图标
                    .m_257737_(() -> new ItemStack(ModItems.MEMORY_CRYSTAL.get()))
                    // 设置标签页名称
                    .m_257941_(Component.m_237115_("creativetab.realistic_jujutsu_kaisen.what_if_item"))
                    // 按顺序添加以下物品到该标签页中
                    .m_257501_((parameters, output) -> {
                        // The order of these calls is the order the items take in the tab. Each
                        // get needs its item to be registered already, which is why the calls sit
                        // inside the generator lambda rather than running when the class loads.
                        output.m_246326_(ModItems.SEED_OF_LIFE.get());
                        output.m_246326_(ModItems.CURSED_ENERGY_CRYSTAL.get());
                        // MEMORY_CRYSTAL is also this tab's icon, so it appears both as the tab
                        // picture and as the third entry.
                        output.m_246326_(ModItems.MEMORY_CRYSTAL.get());
                        output.m_246326_(ModItems.BLAZING_ROCK.get());
                        output.m_246326_(ModItems.ETERNAL_SEED.get());
                        output.m_246326_(ModItems.ABYSSAL_PEARL.get());
                        output.m_246326_(ModItems.CURSED_ENERGY_MASTERY.get());
                        output.m_246326_(ModItems.SUKUNA_SKILL_BOOK.get());
                        output.m_246326_(ModItems.CURSE_REVERSE_SWORD.get());
                        output.m_246326_(ModItems.WORLD_TUNING_STONE.get());
                        output.m_246326_(ModItems.CHAOS_EVOLUTION_STONE.get());
                        output.m_246326_(ModItems.YUTA_TEAR.get());
                        output.m_246326_(ModItems.LAVA_GEM.get());
                        output.m_246326_(ModItems.WAVE_GEM.get());
                        output.m_246326_(ModItems.LIFE_GEM.get());
                        output.m_246326_(ModItems.PLAGUE_GEM.get());
                        // The entries are not grouped by a shared name pattern: finger, eye and
                        // gem items are mixed in between the stones. Moving a line here changes
                        // only where the item shows, not anything else about it.
                        output.m_246326_(ModItems.SUKUNA_FINGER_DROP.get());
                        output.m_246326_(ModItems.BLUE_EYE.get());
                        output.m_246326_(ModItems.EXTINCTION_GEM.get());
                        output.m_246326_(ModItems.STRONG_INVITATION.get());
                        output.m_246326_(ModItems.THIRD_EYE.get());
                        output.m_246326_(ModItems.YUJI_FINGER.get());
                        output.m_246326_(ModItems.FUTURE_GEM.get());
                        output.m_246326_(ModItems.FIRE_LAVA_STONE.get());
                        output.m_246326_(ModItems.TREE_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.WATER_ABYSS_STONE.get());
                        output.m_246326_(ModItems.VOODOO_STONE.get());
                        output.m_246326_(ModItems.WIND_RIDE_STONE.get());
                        output.m_246326_(ModItems.SHADOW_STONE.get());
                        output.m_246326_(ModItems.URO_KONG_STONE.get());
                        output.m_246326_(ModItems.STAR_WRATH_STONE.get());
                        output.m_246326_(ModItems.THUNDER_STORM_STONE.get());
                        output.m_246326_(ModItems.COLD_STONE.get());
                        output.m_246326_(ModItems.DELUSION_STONE.get());
                        output.m_246326_(ModItems.CURSED_CANNON_STONE.get());
                        output.m_246326_(ModItems.BIPOLAR_SUKUNA_STONE.get());
                        output.m_246326_(ModItems.OKKOTSU_BIPOLAR_STONE.get());
                        // This is the last entry. A new item appended here shows at the end of the
                        // tab, and an item left out of this list is still registered but does not
                        // appear in this tab.
                        output.m_246326_(ModItems.BIPOLAR_YUJI_DABURA_STONE.get());
                    })
                    .withTabsAfter(new ResourceLocation("realistic_jujutsu_kaisen", "what_if_mob")) // 指定排在本标签页之后的标签页
                    .m_257652_());


    // 标签页 B：生物标签页
    public static final RegistryObject<CreativeModeTab> WHAT_IF_MOB_TAB = CREATIVE_MODE_TABS.register("what_if_mob",
            () -> CreativeModeTab.builder()
                    // 指定标签页图标
                    .m_257737_(() -> new ItemStack(ModItems.SUKUNA_YUTA_UNSTABLE_SPAWN_EGG.get()))
                    // 设置标签页名称
                    .m_257941_(Component.m_237115_("creativetab.realistic_jujutsu_kaisen.what_if_mob"))
                    // 按顺序添加以下刷怪蛋到该标签页中
                    .m_257501_((parameters, output) -> {
                        // The first egg is also this tab's icon. If it is removed from ModItems,
                        // both this entry and the icon lambda above must change.
                        output.m_246326_(ModItems.SUKUNA_YUTA_UNSTABLE_SPAWN_EGG.get());
                        output.m_246326_(ModItems.SUKUNA_GOJO_SPAWN_EGG.get());
                        output.m_246326_(ModItems.YUJI_DABURA_SPAWN_EGG.get());
                        output.m_246326_(ModItems.DARK_JOGO_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CARBON_HANAMI_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CHICXULUB_DAGON_SPAWN_EGG.get());
                        output.m_246326_(ModItems.PLAGUE_GOD_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WIND_WITCH_NISHIMIYA_SPAWN_EGG.get());
                        output.m_246326_(ModItems.TEN_SHADOWS_TOJI_SPAWN_EGG.get());
                        output.m_246326_(ModItems.STRONGEST_OUTPUT_RYU_SPAWN_EGG.get());
                        output.m_246326_(ModItems.KASHIMO_SHOJO_SPAWN_EGG.get());
                        output.m_246326_(ModItems.GOJO_SATORU_DOKUSON_SPAWN_EGG.get());
                        output.m_246326_(ModItems.SUKUNA_DOKUSON_SPAWN_EGG.get());
                        output.m_246326_(ModItems.URO_TAKAKO_KING_SPAWN_EGG.get());
                        output.m_246326_(ModItems.HEAVENLY_TSUKUMO_SPAWN_EGG.get());
                        output.m_246326_(ModItems.IMMORTAL_THUNDER_KASHIMO_SPAWN_EGG.get());
                        output.m_246326_(ModItems.FUYU_URAUME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CURSED_SPEECH_INUMAKI_SPAWN_EGG.get());
                        output.m_246326_(ModItems.YUSUKE_SPAWN_EGG.get());
                        output.m_246326_(ModItems.HAIFU_SPAWN_EGG.get());
                        // This is the last spawn egg. The withTabsAfter ids below only set the tab
                        // order against those other namespaces' tabs.
                        output.m_246326_(ModItems.BARRY_ALLEN_SPAWN_EGG.get());
                    })
                    .withTabsAfter(
                            new ResourceLocation("jujutsucraft", "jujutsu_craft"),
                            new ResourceLocation("jujutsucrafts", "jjca_items")
                    ) // 指定排在本标签页之后的标签页
                    .m_257652_());

    // 注册方法，将标签页注册到事件总线
    public static void register(IEventBus eventBus) {
        // This must be given the mod event bus, because the registry events that create the two
        // tabs are fired there.
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
