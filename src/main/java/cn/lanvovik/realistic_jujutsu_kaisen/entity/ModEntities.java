/*
 * Declares every entity type the mod adds and queues each one on a single Forge DeferredRegister
 * under the realistic_jujutsu_kaisen namespace. Each public static field is a RegistryObject
 * handle. Forge fills these handles while handling the entity-type registry event, which reaches
 * this register only after register(IEventBus) has attached it to the mod event bus. Every entry
 * uses the same EntityType.Builder chain and differs only in entity class, MobCategory, the two
 * float values, the int value and the name string. Entity classes read these handles back in their
 * spawn-message constructors, so those constructors work only after registration.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Only static members live here. Java runs the field initialisers top to bottom when the class is
 * first used, so ENTITY_TYPES must stay declared above every registration below. Otherwise those
 * calls would run against a null register and class initialisation would fail.
 */
public class ModEntities {

    /**
     * Builds the register against Forge's entity-type registry. Each name passed to register below
     * is joined to this namespace, so choso_shinjuku becomes
     * realistic_jujutsu_kaisen:choso_shinjuku. The namespace and every name must follow
     * resource-location rules (lowercase letters, digits, underscores and a few symbols), or
     * creating the id throws.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "realistic_jujutsu_kaisen");

    /**
     * register stores the lambda and returns at once. The builder chain inside it runs when the
     * registry event is handled, not at class load, and CHOSO_SHINJUKU.get() succeeds only after
     * that. Names must be unique within this register, because a second register call with the
     * same name is rejected. The string given to m_20712_ repeats the registry name, so renaming
     * an entry means changing both strings. Changing the registry name also changes the id under
     * which existing worlds stored these entities.
     */
    public static final RegistryObject<EntityType<ChosoShinjukuEntity>> CHOSO_SHINJUKU =
            ENTITY_TYPES.register("choso_shinjuku", () ->
                    EntityType.Builder.<ChosoShinjukuEntity>m_20704_(ChosoShinjukuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("choso_shinjuku"));

    /**
     * The explicit type argument on the builder keeps this RegistryObject typed to
     * SukunaYutaUnstableEntity, so get() returns EntityType<SukunaYutaUnstableEntity> without a
     * cast. The values match CHOSO_SHINJUKU exactly.
     */
    public static final RegistryObject<EntityType<SukunaYutaUnstableEntity>> SUKUNA_YUTA_UNSTABLE =
            ENTITY_TYPES.register("sukuna_yuta_unstable", () ->
                    EntityType.Builder.<SukunaYutaUnstableEntity>m_20704_(SukunaYutaUnstableEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_yuta_unstable"));

    public static final RegistryObject<EntityType<DarkJogoEntity>> DARK_JOGO =
            ENTITY_TYPES.register("dark_jogo", () ->
                    EntityType.Builder.<DarkJogoEntity>m_20704_(DarkJogoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("dark_jogo"));

    public static final RegistryObject<EntityType<CarbonHanamiEntity>> CARBON_HANAMI =
            ENTITY_TYPES.register("carbon_hanami", () ->
                    EntityType.Builder.<CarbonHanamiEntity>m_20704_(CarbonHanamiEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.8f)
                            .m_20702_(8)
                            .m_20712_("carbon_hanami"));

    /**
     * Uses 0.8 and 2.3, the largest float pair in this class. It is the only MONSTER entry whose
     * first float is not 0.6.
     */
    public static final RegistryObject<EntityType<ChicxulubDagonEntity>> CHICXULUB_DAGON =
            ENTITY_TYPES.register("chicxulub_dagon", () ->
                    EntityType.Builder.<ChicxulubDagonEntity>m_20704_(ChicxulubDagonEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.8f, 2.3f)
                            .m_20702_(8)
                            .m_20712_("chicxulub_dagon"));

    /**
     * PlagueGodEntity's spawn-message constructor calls get() on PLAGUE_GOD, so this field and
     * that class must be kept in step if either is renamed.
     */
    public static final RegistryObject<EntityType<PlagueGodEntity>> PLAGUE_GOD =
            ENTITY_TYPES.register("plague_god", () ->
                    EntityType.Builder.<PlagueGodEntity>m_20704_(PlagueGodEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("plague_god"));

    public static final RegistryObject<EntityType<WindWitchNishimiyaEntity>> WIND_WITCH_NISHIMIYA =
            ENTITY_TYPES.register("wind_witch_nishimiya", () ->
                    EntityType.Builder.<WindWitchNishimiyaEntity>m_20704_(WindWitchNishimiyaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.8f)
                            .m_20702_(8)
                            .m_20712_("wind_witch_nishimiya"));

    public static final RegistryObject<EntityType<TenShadowsTojiEntity>> TEN_SHADOWS_TOJI =
            ENTITY_TYPES.register("ten_shadows_toji", () ->
                    EntityType.Builder.<TenShadowsTojiEntity>m_20704_(TenShadowsTojiEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("ten_shadows_toji"));

    public static final RegistryObject<EntityType<SukunaGojoEntity>> SUKUNA_GOJO =
            ENTITY_TYPES.register("sukuna_gojo", () ->
                    EntityType.Builder.<SukunaGojoEntity>m_20704_(SukunaGojoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_gojo"));

    public static final RegistryObject<EntityType<YujiDaburaEntity>> YUJI_DABURA =
            ENTITY_TYPES.register("yuji_dabura", () ->
                    EntityType.Builder.<YujiDaburaEntity>m_20704_(YujiDaburaEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("yuji_dabura"));

    public static final RegistryObject<EntityType<YujiGojoWillEntity>> YUJI_GOJO_WILL =
            ENTITY_TYPES.register("yuji_gojo_will", () ->
                    EntityType.Builder.<YujiGojoWillEntity>m_20704_(YujiGojoWillEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("yuji_gojo_will"));

    public static final RegistryObject<EntityType<StrongestOutputRyuEntity>> STRONGEST_OUTPUT_RYU =
            ENTITY_TYPES.register("strongest_output_ryu", () ->
                    EntityType.Builder.<StrongestOutputRyuEntity>m_20704_(StrongestOutputRyuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("strongest_output_ryu"));

    /**
     * NanamiFarewellEntity reads this handle in its spawn-message constructor, so that constructor
     * depends on registration having already run.
     */
    public static final RegistryObject<EntityType<NanamiFarewellEntity>> NANAMI_FAREWELL =
            ENTITY_TYPES.register("nanami_farewell", () ->
                    EntityType.Builder.<NanamiFarewellEntity>m_20704_(NanamiFarewellEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("nanami_farewell"));

    public static final RegistryObject<EntityType<GojoCursedSpiritEntity>> GOJO_CURSED_SPIRIT =
            ENTITY_TYPES.register("gojo_cursed_spirit", () ->
                    EntityType.Builder.<GojoCursedSpiritEntity>m_20704_(GojoCursedSpiritEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("gojo_cursed_spirit"));

    /**
     * This is a separate type with its own class and id, not a variant stored under
     * GOJO_CURSED_SPIRIT. The two entries only happen to share the same builder values.
     */
    public static final RegistryObject<EntityType<GojoCursedSpiritPerfectEntity>> GOJO_CURSED_SPIRIT_PERFECT =
            ENTITY_TYPES.register("gojo_cursed_spirit_perfect", () ->
                    EntityType.Builder.<GojoCursedSpiritPerfectEntity>m_20704_(GojoCursedSpiritPerfectEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("gojo_cursed_spirit_perfect"));

    /**
     * This entry and SUKUNA_PERFECT_FIFTH_NERF are independent types. Nothing in this class links
     * them, and each keeps its own id and class.
     */
    public static final RegistryObject<EntityType<SukunaPerfectThirdNerfEntity>> SUKUNA_PERFECT_THIRD_NERF =
            ENTITY_TYPES.register("sukuna_perfect_third_nerf", () ->
                    EntityType.Builder.<SukunaPerfectThirdNerfEntity>m_20704_(SukunaPerfectThirdNerfEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_perfect_third_nerf"));

    public static final RegistryObject<EntityType<GojoSatoruMovieZeroEntity>> GOJO_SATORU_MOVIE_ZERO =
            ENTITY_TYPES.register("gojo_satoru_movie_zero", () ->
                    EntityType.Builder.<GojoSatoruMovieZeroEntity>m_20704_(GojoSatoruMovieZeroEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("gojo_satoru_movie_zero"));

    /**
     * PsychicKevinEntity resolves this handle when it is built from a spawn message.
     */
    public static final RegistryObject<EntityType<PsychicKevinEntity>> PSYCHIC_KEVIN =
            ENTITY_TYPES.register("psychic_kevin", () ->
                    EntityType.Builder.<PsychicKevinEntity>m_20704_(PsychicKevinEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("psychic_kevin"));

    public static final RegistryObject<EntityType<ItadoriYujiEndingEntity>> ITADORI_YUJI_ENDING =
            ENTITY_TYPES.register("itadori_yuji_ending", () ->
                    EntityType.Builder.<ItadoriYujiEndingEntity>m_20704_(ItadoriYujiEndingEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("itadori_yuji_ending"));

    /**
     * OkkotsuYutaShinjukuEntity reads this handle back in its spawn-message constructor.
     */
    public static final RegistryObject<EntityType<OkkotsuYutaShinjukuEntity>> OKKOTSU_YUTA_SHINJUKU =
            ENTITY_TYPES.register("okkotsu_yuta_shinjuku", () ->
                    EntityType.Builder.<OkkotsuYutaShinjukuEntity>m_20704_(OkkotsuYutaShinjukuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("okkotsu_yuta_shinjuku"));

    public static final RegistryObject<EntityType<GojoSatoruUnsealedEntity>> GOJO_SATORU_UNSEALED =
            ENTITY_TYPES.register("gojo_satoru_unsealed", () ->
                    EntityType.Builder.<GojoSatoruUnsealedEntity>m_20704_(GojoSatoruUnsealedEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("gojo_satoru_unsealed"));

    /**
     * A long id like sukuna_fushiguro_culling_game is allowed as long as it keeps to the lowercase
     * resource-location characters.
     */
    public static final RegistryObject<EntityType<SukunaFushiguroCullingGameEntity>> SUKUNA_FUSHIGURO_CULLING_GAME =
            ENTITY_TYPES.register("sukuna_fushiguro_culling_game", () ->
                    EntityType.Builder.<SukunaFushiguroCullingGameEntity>m_20704_(SukunaFushiguroCullingGameEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_fushiguro_culling_game"));

    public static final RegistryObject<EntityType<SukunaJuvenileEntity>> SUKUNA_JUVENILE =
            ENTITY_TYPES.register("sukuna_juvenile", () ->
                    EntityType.Builder.<SukunaJuvenileEntity>m_20704_(SukunaJuvenileEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_juvenile"));

    public static final RegistryObject<EntityType<ZeninMakiDaiganEntity>> ZENIN_MAKI_DAIGAN =
            ENTITY_TYPES.register("zenin_maki_daigan", () ->
                    EntityType.Builder.<ZeninMakiDaiganEntity>m_20704_(ZeninMakiDaiganEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("zenin_maki_daigan"));

    public static final RegistryObject<EntityType<SukunaPerfectFifthNerfEntity>> SUKUNA_PERFECT_FIFTH_NERF =
            ENTITY_TYPES.register("sukuna_perfect_fifth_nerf", () ->
                    EntityType.Builder.<SukunaPerfectFifthNerfEntity>m_20704_(SukunaPerfectFifthNerfEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_perfect_fifth_nerf"));

    public static final RegistryObject<EntityType<KashimoShojoEntity>> KASHIMO_SHOJO =
            ENTITY_TYPES.register("kashimo_shojo", () ->
                    EntityType.Builder.<KashimoShojoEntity>m_20704_(KashimoShojoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("kashimo_shojo"));

    /**
     * The second float is 1.8, the third such entry after CARBON_HANAMI and WIND_WITCH_NISHIMIYA.
     */
    public static final RegistryObject<EntityType<TodoAoiShinjukuEntity>> TODO_AOI_SHINJUKU =
            ENTITY_TYPES.register("todo_aoi_shinjuku", () ->
                    EntityType.Builder.<TodoAoiShinjukuEntity>m_20704_(TodoAoiShinjukuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.8f)
                            .m_20702_(8)
                            .m_20712_("todo_aoi_shinjuku"));

    public static final RegistryObject<EntityType<HaifuEntity>> HAIFU =
            ENTITY_TYPES.register("haifu", () ->
                    EntityType.Builder.<HaifuEntity>m_20704_(HaifuEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("haifu"));

    public static final RegistryObject<EntityType<YusukeEntity>> YUSUKE =
            ENTITY_TYPES.register("yusuke", () ->
                    EntityType.Builder.<YusukeEntity>m_20704_(YusukeEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("yusuke"));

    public static final RegistryObject<EntityType<BarryAllenEntity>> BARRY_ALLEN =
            ENTITY_TYPES.register("barry_allen", () ->
                    EntityType.Builder.<BarryAllenEntity>m_20704_(BarryAllenEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("barry_allen"));

    public static final RegistryObject<EntityType<SukunaPerfectHeianEntity>> SUKUNA_PERFECT_HEIAN =
            ENTITY_TYPES.register("sukuna_perfect_heian", () ->
                    EntityType.Builder.<SukunaPerfectHeianEntity>m_20704_(SukunaPerfectHeianEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_perfect_heian"));

    /**
     * GOJO_SATORU_DOKUSON and SUKUNA_DOKUSON share every builder value with each other and with
     * most entries. They differ only in class and id.
     */
    public static final RegistryObject<EntityType<GojoSatoruDokusonEntity>> GOJO_SATORU_DOKUSON =
            ENTITY_TYPES.register("gojo_satoru_dokuson", () ->
                    EntityType.Builder.<GojoSatoruDokusonEntity>m_20704_(GojoSatoruDokusonEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("gojo_satoru_dokuson"));

    public static final RegistryObject<EntityType<SukunaDokusonEntity>> SUKUNA_DOKUSON =
            ENTITY_TYPES.register("sukuna_dokuson", () ->
                    EntityType.Builder.<SukunaDokusonEntity>m_20704_(SukunaDokusonEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("sukuna_dokuson"));

    public static final RegistryObject<EntityType<UroTakakoKingEntity>> URO_TAKAKO_KING =
            ENTITY_TYPES.register("uro_takako_king", () ->
                    EntityType.Builder.<UroTakakoKingEntity>m_20704_(UroTakakoKingEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("uro_takako_king"));

    public static final RegistryObject<EntityType<ImmortalThunderKashimoEntity>> IMMORTAL_THUNDER_KASHIMO =
            ENTITY_TYPES.register("immortal_thunder_kashimo", () ->
                    EntityType.Builder.<ImmortalThunderKashimoEntity>m_20704_(ImmortalThunderKashimoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("immortal_thunder_kashimo"));

    public static final RegistryObject<EntityType<BakaCirnoEntity>> BAKA_CIRNO =
            ENTITY_TYPES.register("baka_cirno", () ->
                    EntityType.Builder.<BakaCirnoEntity>m_20704_(BakaCirnoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("baka_cirno"));

    public static final RegistryObject<EntityType<BaishaCirnoEntity>> BAISHA_CIRNO =
            ENTITY_TYPES.register("baisha_cirno", () ->
                    EntityType.Builder.<BaishaCirnoEntity>m_20704_(BaishaCirnoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(8)
                            .m_20712_("baisha_cirno"));

    /**
     * This is the only entry using MobCategory.MISC instead of MONSTER, with 0.5 for both floats
     * and 10 as the int. Any logic that groups entity types by category treats it apart from every
     * other type here.
     */
    public static final RegistryObject<EntityType<CurtainVeilEntity>> CURTAIN_VEIL =
            ENTITY_TYPES.register("curtain_veil", () ->
                    EntityType.Builder.<CurtainVeilEntity>m_20704_(CurtainVeilEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20702_(10)
                            .m_20712_("curtain_veil"));

    /**
     * From here on each entry passes 10 to m_20702_, rather than the 8 used by every entry above
     * CURTAIN_VEIL.
     */
    public static final RegistryObject<EntityType<FuyuUraumeEntity>> FUYU_URAUME =
            ENTITY_TYPES.register("fuyu_uraume", () ->
                    EntityType.Builder.<FuyuUraumeEntity>m_20704_(FuyuUraumeEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(10)
                            .m_20712_("fuyu_uraume"));

    public static final RegistryObject<EntityType<CursedSpeechInumakiEntity>> CURSED_SPEECH_INUMAKI =
            ENTITY_TYPES.register("cursed_speech_inumaki", () ->
                    EntityType.Builder.<CursedSpeechInumakiEntity>m_20704_(CursedSpeechInumakiEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(10)
                            .m_20712_("cursed_speech_inumaki"));

    /**
     * The registry name and the m_20712_ string are baishatang with no underscore, unlike the
     * constant name BAISHA_TANG. Any lookup by id, such as a summon command, must use
     * realistic_jujutsu_kaisen:baishatang.
     */
    public static final RegistryObject<EntityType<BaishaTangEntity>> BAISHA_TANG =
            ENTITY_TYPES.register("baishatang", () ->
                    EntityType.Builder.<BaishaTangEntity>m_20704_(BaishaTangEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(10)
                            .m_20712_("baishatang"));

    /**
     * New entries must also be static fields like this one. DeferredRegister refuses new entries
     * once its registry event has fired, so a registration made later at runtime would fail.
     */
    public static final RegistryObject<EntityType<HeavenlyTsukumoEntity>> HEAVENLY_TSUKUMO =
            ENTITY_TYPES.register("heavenly_tsukumo", () ->
                    EntityType.Builder.<HeavenlyTsukumoEntity>m_20704_(HeavenlyTsukumoEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.95f)
                            .m_20702_(10)
                            .m_20712_("heavenly_tsukumo"));

    /**
     * Calling this static method first initialises the class, so every field above has queued its
     * supplier before the register is attached to the bus. It must be called with the mod event
     * bus during mod construction. If it is never called, no supplier runs and every get() on the
     * fields above fails.
     */
    public static void register(IEventBus modEventBus) {
        // Attaching makes the register listen for the registry event. When that event arrives it
        // invokes each stored supplier and fills the matching RegistryObject.
        ENTITY_TYPES.register(modEventBus);
    }
}
