/*
 * Declares the mod's items and hands them to Forge's deferred registration. Each static field
 * registers a name with the shared ITEMS register, together with a supplier that builds the item.
 * The suppliers do not run when the class loads. They run only after register(bus) has attached
 * ITEMS to the mod event bus and the item registry event fires. Spawn eggs receive ModEntities
 * fields as suppliers, so they look up their entity type lazily. Other code reaches each item
 * through its RegistryObject field once registration has happened.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static registrations and is never instantiated. Loading the class creates the
 * RegistryObject handles, but calling get() on any of them before the item registry event has run
 * fails.
 */
public class ModItems {
    /**
     * Static fields initialise in textual order, so this must stay above every field that calls
     * ITEMS.register; if it moved below them, those calls would run against a null register. Every
     * registry name below is a path under this mod id, and using the same name twice in this
     * register is rejected.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "realistic_jujutsu_kaisen");
    /**
     * Spawn eggs use Forge's ForgeSpawnEggItem, whose two int arguments are the egg's base and
     * spot colours. The entity is passed as a supplier rather than resolved here because entity
     * types may not exist yet when this lambda is written.
     */
    public static final RegistryObject<Item> CHOSO_SHINJUKU_SPAWN_EGG = ITEMS.register("choso_shinjuku_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.CHOSO_SHINJUKU, 0x8B0000, 0xD3A14A, new Item.Properties().m_41487_(64)));
    /**
     * Unlike the plain items, the item properties for the cage are built here and handed to its
     * own item class, which reads them through its constructor.
     */
    public static final RegistryObject<Item> SUKUNA_CAGE = ITEMS.register("sukuna_cage",
            () -> new SukunaCageItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> SUKUNA_YUTA_UNSTABLE_SPAWN_EGG = ITEMS.register("sukuna_yuta_unstable_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_YUTA_UNSTABLE, 0x4A0E0E, 0x2E4A8F, new Item.Properties().m_41487_(64)));
    /**
     * A constructor reference works here only because YutaTearItem has a no-argument constructor
     * matching Supplier<Item>. The item class chooses its own properties, so nothing about it can
     * be tuned from this file.
     */
    public static final RegistryObject<Item> YUTA_TEAR = ITEMS.register("yuta_tear", YutaTearItem::new);

    public static final RegistryObject<Item> DARK_JOGO_SPAWN_EGG = ITEMS.register("dark_jogo_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.DARK_JOGO, 0x8B0000, 0xFF0000, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> CARBON_HANAMI_SPAWN_EGG = ITEMS.register("carbon_hanami_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.CARBON_HANAMI, 0x2E8B57, 0x8C6420, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> CHICXULUB_DAGON_SPAWN_EGG = ITEMS.register("chicxulub_dagon_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.CHICXULUB_DAGON, 0x081A38, 0x062A4F, new Item.Properties().m_41487_(64)));

    // === 宝石 ===
    public static final RegistryObject<Item> LAVA_GEM =
            ITEMS.register("lava_gem", () -> new GemItem(Rarity.RARE, ModEntities.DARK_JOGO, "暗色岩漏壶"));
    /**
     * Each GemItem is linked to one boss entity registry object plus a rarity and a string. The
     * same pattern repeats for the lava, life and plague gems. The string is passed through
     * unchanged, so editing it here changes only what GemItem receives.
     */
    public static final RegistryObject<Item> WAVE_GEM =
            ITEMS.register("wave_gem", () -> new GemItem(Rarity.RARE, ModEntities.CHICXULUB_DAGON, "\u5e0c\u514b\u82cf\u9c81\u4f2f\u5768\u826e"));
    public static final RegistryObject<Item> LIFE_GEM =
            ITEMS.register("life_gem", () -> new GemItem(Rarity.RARE, ModEntities.CARBON_HANAMI, "石炭纪花御"));
    /**
     * Plain Item instances with no behaviour class of their own. They differ from one another only
     * in registry name, so any icon or model lookup relies on the name, and renaming one orphans
     * its assets.
     */
    public static final RegistryObject<Item> ANCIENT_WILL_GEM =
            ITEMS.register("ancient_will_gem",
                    () -> new Item(new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));
    public static final RegistryObject<Item> SUB_LIGHT_SKILL_ICON =
            ITEMS.register("sub_light_skill_icon",
                    () -> new Item(new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));
    public static final RegistryObject<Item> FEAST_SKILL_ICON =
            ITEMS.register("feast_skill_icon",
                    () -> new Item(new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));
    /**
     * All spawn eggs in this run pass 64 to m_41487_, the same value as the other eggs in the
     * file. A change to one egg's properties does not carry over to the rest.
     */
    public static final RegistryObject<Item> PLAGUE_GOD_SPAWN_EGG = ITEMS.register("plague_god_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.PLAGUE_GOD, 0x006400, 0x3D5C00, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> WIND_WITCH_NISHIMIYA_SPAWN_EGG = ITEMS.register("wind_witch_nishimiya_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.WIND_WITCH_NISHIMIYA, 0xD4D84A, 0x9ACD32, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> URO_TAKAKO_KING_SPAWN_EGG = ITEMS.register("uro_takako_king_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.URO_TAKAKO_KING, 0x4B2E83, 0x3FB8C8, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> HEAVENLY_TSUKUMO_SPAWN_EGG = ITEMS.register("heavenly_tsukumo_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.HEAVENLY_TSUKUMO, 0x7A1B2E, 0x63B8C8, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> IMMORTAL_THUNDER_KASHIMO_SPAWN_EGG = ITEMS.register("immortal_thunder_kashimo_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.IMMORTAL_THUNDER_KASHIMO, 0x4B0082, 0xFFE100, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> FUYU_URAUME_SPAWN_EGG = ITEMS.register("fuyu_uraume_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.FUYU_URAUME, 0x8ED8FF, 0xF2F7FF, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> TEN_SHADOWS_TOJI_SPAWN_EGG = ITEMS.register("ten_shadows_toji_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.TEN_SHADOWS_TOJI, 0x1A1A1A, 0x2E6B3A, new Item.Properties().m_41487_(64)));
    /**
     * Registered after the plague god egg, but it does not depend on it. Registration order inside
     * ITEMS has no effect on how suppliers resolve each other, because each supplier only captures
     * a ModEntities reference.
     */
    public static final RegistryObject<Item> PLAGUE_GEM =
            ITEMS.register("plague_gem", () -> new GemItem(Rarity.RARE, ModEntities.PLAGUE_GOD, "瘟疫亡病神"));
    public static final RegistryObject<Item> SUKUNA_GOJO_SPAWN_EGG = ITEMS.register("sukuna_gojo_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_GOJO, 0x00BFFF, 0x8B0000, new Item.Properties().m_41487_(64)));
    /**
     * This colour pair, with its extra leading FF byte, is shared by every Sukuna egg below
     * (fushiguro culling game, juvenile, fifth nerf, heian, dokuson). Changing one does not update
     * the others.
     */
    public static final RegistryObject<Item> SUKUNA_PERFECT_THIRD_NERF_SPAWN_EGG = ITEMS.register("sukuna_perfect_third_nerf_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_PERFECT_THIRD_NERF, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));
    /**
     * The same two colours appear again on the unsealed and dokuson Gojo eggs. Only the entity
     * supplier tells these three eggs apart.
     */
    public static final RegistryObject<Item> GOJO_SATORU_MOVIE_ZERO_SPAWN_EGG = ITEMS.register("gojo_satoru_movie_zero_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.GOJO_SATORU_MOVIE_ZERO, 0xFFFFFFFF, 0xFF99FFFF, new Item.Properties().m_41487_(64)));

    /**
     * A plain Item with rarity RARE and 64 passed to m_41487_. The same shape is reused for
     * blue_eye, third_eye and yuji_finger.
     */
    public static final RegistryObject<Item> SUKUNA_FINGER_DROP = ITEMS.register("sukuna_finger_drop",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> BLUE_EYE = ITEMS.register("blue_eye",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.RARE)));

    /**
     * Built through a no-argument constructor reference, so all of this item's configuration lives
     * inside ExtinctionGemItem.
     */
    public static final RegistryObject<Item> EXTINCTION_GEM = ITEMS.register("extinction_gem",
            ExtinctionGemItem::new);

    public static final RegistryObject<Item> BIPOLAR_SUKUNA_STONE = ITEMS.register("bipolar_sukuna_stone",
            BipolarSukunaStoneItem::new);

    /**
     * Every boss stone shares BossStoneItem and differs only in its BossStoneSpec. The first
     * argument is a string key, "fire_lava" here, which does not have to match the registry name.
     * This stone is the only spec in the file whose seventh argument is true.
     */
    public static final RegistryObject<Item> FIRE_LAVA_STONE =
            ITEMS.register("fire_lava_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "fire_lava", 4.0, 1000, 45.0, 64, 1.3f, true)));
    public static final RegistryObject<Item> TREE_SPIRIT_STONE =
            ITEMS.register("tree_spirit_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "tree_spirit", 14.0, 1000, 50.0, 64, 1.3f, false)));
    public static final RegistryObject<Item> WATER_ABYSS_STONE =
            ITEMS.register("water_abyss_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "water_abyss", 8.0, 1000, 35.0, 64, 1.3f, false)));
    public static final RegistryObject<Item> VOODOO_STONE =
            ITEMS.register("voodoo_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "voodoo", 25.0, 1000, 35.0, 61, 1.3f, false)));
    public static final RegistryObject<Item> WIND_RIDE_STONE =
            ITEMS.register("wind_ride_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "wind_ride", 36.0, 1000, 40.0, 53, 1.3f, false)));
    public static final RegistryObject<Item> SHADOW_STONE =
            ITEMS.register("shadow_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "shadow", 6.0, 1000, 40.0, 54, 1.3f, false)));

    /**
     * The first stone whose float argument is 1.0f instead of the 1.3f used by the six stones
     * above. Every stone registered after it also uses 1.0f.
     */
    public static final RegistryObject<Item> URO_KONG_STONE =
            ITEMS.register("uro_kong_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "uro_kong", 38.0, 1000, 45.0, 53, 1.0f, false)));

    /**
     * The only spec built with eight arguments, adding a trailing true. It is also the only one
     * whose fifth argument is 0 rather than a value between 49 and 64. Its key, "celestial_body",
     * differs from the registry name star_wrath_stone.
     */
    public static final RegistryObject<Item> STAR_WRATH_STONE =
            ITEMS.register("star_wrath_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "celestial_body", 9, 1000, 40.0, 0, 1.0f, false, true)));

    /**
     * The second argument is written as the int 7 rather than 7.0 here and on the cold stone. Java
     * widens it if the matching parameter is a double, so the value is unchanged.
     */
    public static final RegistryObject<Item> THUNDER_STORM_STONE =
            ITEMS.register("thunder_storm_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "thunder_storm", 7, 1000, 40.0, 49, 1.0f, false)));

    /**
     * The spec key "winter_arrival" differs from the registry name cold_stone. Code that looks the
     * spec up uses the key, and saves and assets use the name.
     */
    public static final RegistryObject<Item> COLD_STONE =
            ITEMS.register("cold_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "winter_arrival", 24, 1000, 45.0, 54, 1.0f, false)));

    /**
     * The same spawn egg pattern as above, using an orange spot colour over dark red.
     */
    public static final RegistryObject<Item> YUJI_DABURA_SPAWN_EGG = ITEMS.register("yuji_dabura_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.YUJI_DABURA, 0x8B1A1A, 0xFF8C00, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> THIRD_EYE = ITEMS.register("third_eye",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.RARE)));

    public static final RegistryObject<Item> YUJI_FINGER = ITEMS.register("yuji_finger",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.RARE)));

    /**
     * The future gem and the two bipolar stones below each rely on a no-argument constructor in
     * their own class, as ExtinctionGemItem does.
     */
    public static final RegistryObject<Item> FUTURE_GEM = ITEMS.register("future_gem",
            FutureGemItem::new);

    public static final RegistryObject<Item> BIPOLAR_YUJI_DABURA_STONE = ITEMS.register("bipolar_yuji_dabura_stone",
            BipolarYujiDaburaStoneItem::new);

    public static final RegistryObject<Item> OKKOTSU_BIPOLAR_STONE = ITEMS.register("okkotsu_bipolar_stone",
            OkkotsuBipolarStoneItem::new);

    /**
     * Spread over several lines but identical in shape to the other eggs: an entity supplier, two
     * colours, and 64 passed to m_41487_.
     */
    public static final RegistryObject<Item> STRONGEST_OUTPUT_RYU_SPAWN_EGG =
            ITEMS.register("strongest_output_ryu_spawn_egg",
                    () -> new ForgeSpawnEggItem(
                            ModEntities.STRONGEST_OUTPUT_RYU,
                            0x8B1A1A, 0xDAA520,
                            new Item.Properties().m_41487_(64)
                    ));

    /**
     * All configuration is inside CursedCannonStoneItem, and none of it comes from a
     * BossStoneSpec, even though the name ends in _stone.
     */
    public static final RegistryObject<Item> CURSED_CANNON_STONE = ITEMS.register("cursed_cannon_stone",
            CursedCannonStoneItem::new);

    /**
     * Takes its properties from here: 1 passed to m_41487_ and EPIC rarity, the same values given
     * to the cursed energy mastery item below.
     */
    public static final RegistryObject<Item> SUKUNA_SKILL_BOOK = ITEMS.register("sukuna_skill_book",
            () -> new SukunaSkillBookItem(
                    new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));

    public static final RegistryObject<Item> CURSED_ENERGY_MASTERY = ITEMS.register("cursed_energy_mastery",
            () -> new CursedEnergyMasteryItem(
                    new Item.Properties().m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC)));

    /**
     * Registered through a no-argument constructor, like the other custom item classes.
     */
    public static final RegistryObject<Item> MEMORY_CRYSTAL =
            ITEMS.register("memory_crystal", MemoryCrystalItem::new);

    /**
     * Two registry names share RelicItem and are told apart only by the Kind constant. A new relic
     * needs both a Kind value and its own registration line.
     */
    public static final RegistryObject<Item> SEED_OF_LIFE = ITEMS.register("seed_of_life",
            () -> new RelicItem(RelicItem.Kind.SEED_OF_LIFE));
    public static final RegistryObject<Item> CURSED_ENERGY_CRYSTAL = ITEMS.register("cursed_energy_crystal",
            () -> new RelicItem(RelicItem.Kind.CURSED_ENERGY_CRYSTAL));
    /**
     * The sword's stats, if any, are defined entirely in CurseReverseSwordItem's constructor.
     */
    public static final RegistryObject<Item> CURSE_REVERSE_SWORD = ITEMS.register("curse_reverse_sword",
            CurseReverseSwordItem::new);

    /**
     * The world tuning stone and the chaos evolution stone below each build themselves with a
     * no-argument constructor.
     */
    public static final RegistryObject<Item> WORLD_TUNING_STONE =
            ITEMS.register("world_tuning_stone", WorldTuningStoneItem::new);

    public static final RegistryObject<Item> CHAOS_EVOLUTION_STONE =
            ITEMS.register("chaos_evolution_stone", ChaosEvolutionStoneItem::new);

    /**
     * The two colours are written with a leading FF byte, like the other eggs in this later block.
     */
    public static final RegistryObject<Item> ITADORI_YUJI_ENDING_SPAWN_EGG =
            ITEMS.register("itadori_yuji_ending_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.ITADORI_YUJI_ENDING, 0xFFFFCC99, 0xFFFF9966, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> OKKOTSU_YUTA_SHINJUKU_SPAWN_EGG =
            ITEMS.register("okkotsu_yuta_shinjuku_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.OKKOTSU_YUTA_SHINJUKU, 0xFFFFFFFF, 0xFFCCFFCC, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> GOJO_SATORU_UNSEALED_SPAWN_EGG =
            ITEMS.register("gojo_satoru_unsealed_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.GOJO_SATORU_UNSEALED, 0xFFFFFFFF, 0xFF99FFFF, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> SUKUNA_FUSHIGURO_CULLING_GAME_SPAWN_EGG =
            ITEMS.register("sukuna_fushiguro_culling_game_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> SUKUNA_JUVENILE_SPAWN_EGG =
            ITEMS.register("sukuna_juvenile_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_JUVENILE, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));

    /**
     * Wrapped across lines but otherwise the same as the other eggs, using two green colours.
     */
    public static final RegistryObject<Item> ZENIN_MAKI_DAIGAN_SPAWN_EGG =
            ITEMS.register("zenin_maki_daigan_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.ZENIN_MAKI_DAIGAN,
                            0xFF006633, 0xFF003300, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> SUKUNA_PERFECT_FIFTH_NERF_SPAWN_EGG =
            ITEMS.register("sukuna_perfect_fifth_nerf_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_PERFECT_FIFTH_NERF, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> KASHIMO_SHOJO_SPAWN_EGG =
            ITEMS.register("kashimo_shojo_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.KASHIMO_SHOJO, 0xFFF44336, 0xFFFFFFFF, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> TODO_AOI_SHINJUKU_SPAWN_EGG =
            ITEMS.register("todo_aoi_shinjuku_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.TODO_AOI_SHINJUKU, 0xFFFF9933, 0xFF000000, new Item.Properties().m_41487_(64)));

    /**
     * The yusuke, haifu and barry_allen eggs go back to six-digit colour literals with no leading
     * FF byte.
     */
    public static final RegistryObject<Item> YUSUKE_SPAWN_EGG =
            ITEMS.register("yusuke_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.YUSUKE, 0x215846, 0xD8D8D8, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> HAIFU_SPAWN_EGG =
            ITEMS.register("haifu_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.HAIFU, 0x413D38, 0x4A6FA5, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> BARRY_ALLEN_SPAWN_EGG =
            ITEMS.register("barry_allen_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.BARRY_ALLEN, 0xB71C1C, 0xFFC107, new Item.Properties().m_41487_(64)));

    public static final RegistryObject<Item> SUKUNA_PERFECT_HEIAN_SPAWN_EGG =
            ITEMS.register("sukuna_perfect_heian_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_PERFECT_HEIAN, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> GOJO_SATORU_DOKUSON_SPAWN_EGG =
            ITEMS.register("gojo_satoru_dokuson_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.GOJO_SATORU_DOKUSON, 0xFFFFFFFF, 0xFF99FFFF, new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> SUKUNA_DOKUSON_SPAWN_EGG =
            ITEMS.register("sukuna_dokuson_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.SUKUNA_DOKUSON, 0xFFFF6633, 0xFF330033, new Item.Properties().m_41487_(64)));

    /**
     * Written with a fully qualified class name even though AbilityCurtainItem is in this same
     * package. The short name would resolve to the same class.
     */
    public static final RegistryObject<Item> ABILITY_CURTAIN =
            ITEMS.register("ability_curtain",
                    () -> new cn.lanvovik.realistic_jujutsu_kaisen.item.AbilityCurtainItem(
                            new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /**
     * A RevivalCoreItem receives its own properties (16 for m_41487_, RARE), a ModBlocks reference
     * paired with it, and two display strings. Here they read "it only feels scorching hot in the
     * hand" and "perhaps it could be placed in lava". The eternal seed and abyssal pearl below
     * follow the same four-argument order.
     */
    public static final RegistryObject<Item> BLAZING_ROCK = ITEMS.register("blazing_rock",
            () -> new cn.lanvovik.realistic_jujutsu_kaisen.item.RevivalCoreItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    ModBlocks.BLAZING_ROCK,
                    "拿在手中只感觉一阵炽热。",
                    "或许可以放在岩浆里。"));
    /**
     * Paired with ModBlocks.ETERNAL_SEED. Its strings read "it only feels a throbbing in the hand"
     * and "perhaps it could be placed on grass".
     */
    public static final RegistryObject<Item> ETERNAL_SEED = ITEMS.register("eternal_seed",
            () -> new cn.lanvovik.realistic_jujutsu_kaisen.item.RevivalCoreItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    ModBlocks.ETERNAL_SEED,
                    "拿在手中只感觉一阵悸动。",
                    "或许可以放在草上。"));
    /**
     * Paired with ModBlocks.ABYSSAL_PEARL. Its strings read "it only feels cool in the hand" and
     * "perhaps it could be placed in water".
     */
    public static final RegistryObject<Item> ABYSSAL_PEARL = ITEMS.register("abyssal_pearl",
            () -> new cn.lanvovik.realistic_jujutsu_kaisen.item.RevivalCoreItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE),
                    ModBlocks.ABYSSAL_PEARL,
                    "拿在手中只感觉一阵清凉。",
                    "或许可以放在水中。"));

    public static final RegistryObject<Item> CURSED_SPEECH_INUMAKI_SPAWN_EGG =
            ITEMS.register("cursed_speech_inumaki_spawn_egg",
                    () -> new ForgeSpawnEggItem(ModEntities.CURSED_SPEECH_INUMAKI,
                            0x8B1E1E, 0xE8E0D0, new Item.Properties().m_41487_(64)));
    /**
     * The registry name "glasses_maki_white" is not derived from the field name. Saves and asset
     * files follow the registry name, so that string is what must stay stable if the field is
     * renamed.
     */
    public static final RegistryObject<Item> WHITE_GLASSES_MAKI_HELMET =
            ITEMS.register("glasses_maki_white", WhiteGlassesMakiHelmetItem::new);

    /**
     * Another BossStoneSpec stone, this one keyed "cursed_speech". Its second argument of 3.0 is
     * the lowest among all the stones.
     */
    public static final RegistryObject<Item> DELUSION_STONE =
            ITEMS.register("delusion_stone", () -> new BossStoneItem(new BossStoneSpec(
                    "cursed_speech", 3.0, 1000, 40.0, 55, 1.0f, false)));

    /**
     * Built from its own no-argument constructor, like the other custom item classes.
     */
    public static final RegistryObject<Item> STRONG_INVITATION =
            ITEMS.register("strong_invitation", StrongInvitationItem::new);

    /**
     * Must be called once with the mod event bus during mod construction. Until this runs, none of
     * the suppliers above is invoked and no RegistryObject here can resolve.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
