package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the event bus for this mod id, so any static handlers in this class are wired in
 * without explicit registration.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Barrier footprint for one level: the horizontal anchor and radius. Height comes from
     * BARRIER_BELOW and BARRIER_ABOVE rather than being stored here.
     */
    private static final class BarrierInfo {
        final int anchorX;
        final int anchorZ;
        final int radius;

        BarrierInfo(int anchorX, int anchorZ, int radius) {
            this.anchorX = anchorX;
            this.anchorZ = anchorZ;
            this.radius = radius;
        }
    }

    private static final int COLOR_GOJO = 0x4DA6FF;
    private static final int COLOR_SUKUNA = 0xFF3030;

    public static final int CHAPTER_PROLOGUE = 1;
    public static final int CHAPTER_FETAL_CURSE = 2;
    public static final int CHAPTER_FISH = 3;
    public static final int CHAPTER_KYOTO = 4;

    public static final int CHAPTER_BRIDGE = 5;

    public static final int CHAPTER_SHBUYA = 6;

    public static final int CHAPTER_CULLING_PRELUDE = 7;

    public static final int CHAPTER_CULLING_EPILOGUE = 8;

    public static final int CHAPTER_SHINJUKU_GOJO = 9;

    public static final int CHAPTER_SHINJUKU_SUKUNA = 10;

    // Prologue phases
    private static final int PHASE_INTRO_LINES = 1;
    private static final int PHASE_SPIRITS = 2;
    private static final int PHASE_GOJO_WAIT = 3;
    private static final int PHASE_GOJO_LINES = 4;
    private static final int PHASE_POSSESS = 5;
    private static final int PHASE_ACHIEVE_LINES = 6;
    private static final int PHASE_FINGER_LINES = 7;

    /**
     * Phase ids use a separate hundred-block per chapter: 1xx for chapter 2, 2xx for chapter 3,
     * and so on. This keeps every phase id distinct across chapters, since all of them share one
     * int space.
     */
    private static final int C2_PHASE_INTRO_LINES = 101;
    private static final int C2_PHASE_WAVE1_LINES = 102;
    private static final int C2_PHASE_SPIRIT01_LINES = 103;
    private static final int C2_PHASE_POSSESS_LINES = 104;
    private static final int C2_PHASE_WAIT_SPIRIT01_DEATH = 105;
    private static final int C2_PHASE_FINAL_LINES = 106;

    private static final int C3_PHASE_NANAMI_LINES = 201;
    private static final int C3_PHASE_SPIRIT313_LINES = 202;
    private static final int C3_PHASE_WAIT_SPIRITS = 203;
    private static final int C3_PHASE_AFTER_SPIRITS_LINES = 204;
    private static final int C3_PHASE_JUNPEI_LINES = 205;
    private static final int C3_PHASE_MAHITO_LINES = 206;
    private static final int C3_PHASE_TRANSFIG_LINES = 207;
    private static final int C3_PHASE_NANAMI2_WAIT = 208;
    private static final int C3_PHASE_NANAMI2_LINES = 209;
    private static final int C3_PHASE_WAIT_MAHITO_60 = 210;
    private static final int C3_PHASE_MAHITO_DOMAIN_LINES = 211;
    private static final int C3_PHASE_WAIT_MAHITO_50 = 212;
    private static final int C3_PHASE_FINAL_LINES = 213;

    private static final int C4_PHASE_TODO_LINES = 301;
    private static final int C4_PHASE_ENEMY_LINES = 302;
    private static final int C4_PHASE_WAIT_ENEMIES = 303;
    private static final int C4_PHASE_TODO2_LINES = 304;
    private static final int C4_PHASE_WAIT_KUROURUSHI = 305;
    private static final int C4_PHASE_HANAMI_LINES = 306;
    private static final int C4_PHASE_WAIT_HANAMI30 = 307;
    private static final int C4_PHASE_WAIT_HANAMI_DEATH = 308;

    private static final int C5_PHASE_INTRO_LINES = 401;
    private static final int C5_PHASE_WAIT_DELAY = 402;
    private static final int C5_PHASE_WAIT_KECHIZU = 403;
    private static final int C5_PHASE_WAIT_ESO = 404;
    private static final int C5_PHASE_WAIT_SPIRIT01 = 405;
    private static final int C6_PHASE_CURSE22 = 501;
    private static final int C6_PHASE_CURSE22_WAIT = 502;
    private static final int C6_PHASE_AWASAKA = 503;
    private static final int C6_PHASE_AWASAKA_WAIT = 504;
    private static final int C6_PHASE_CHOSO_LINES = 505;
    private static final int C6_PHASE_CHOSO_ENEMY = 506;
    private static final int C6_PHASE_CHOSO_FRIEND = 507;
    private static final int C6_PHASE_DAGON_LINES = 508;
    private static final int C6_PHASE_DAGON_WAIT = 509;
    /**
     * Numbered 525 although it sits between 509 and 510. Phases are matched by value, not by
     * order, so the number only needs to be unique.
     */
    private static final int C6_PHASE_DAGON_SPAWN = 525;
    private static final int C6_PHASE_FINGER_WAIT = 510;
    private static final int C6_PHASE_SUKUNA_1 = 511;
    private static final int C6_PHASE_SUKUNA_2 = 512;
    private static final int C6_PHASE_SUKUNA_3 = 513;
    private static final int C6_PHASE_SUKUNA_4 = 514;
    private static final int C6_PHASE_SUKUNA_5 = 515;
    private static final int C6_PHASE_SUKUNA_6 = 516;
    private static final int C6_PHASE_JOGO_DEATH = 517;
    private static final int C6_PHASE_MAHORAGA_WAIT = 518;
    private static final int C6_PHASE_MAHORAGA_DEATH = 519;
    private static final int C6_PHASE_NANAMI_WAIT = 520;
    private static final int C6_PHASE_NANAMI_LINES = 521;
    private static final int C6_PHASE_MAHITO = 522;
    private static final int C6_PHASE_TODO_WAIT = 523;
    private static final int C6_PHASE_MAHITO_DEATH = 524;

    private static final int C7_PHASE_OPEN = 601;
    private static final int C7_PHASE_MAI = 602;
    private static final int C7_PHASE_OGI = 603;
    private static final int C7_PHASE_KUKURU = 604;

    private static final int C7_PHASE_NAMED_FOUR = 605;

    private static final int C7_PHASE_NAOYA = 606;
    private static final int C7_PHASE_KINJI_DELAY = 607;
    private static final int C7_PHASE_KINJI_FRIEND = 608;
    private static final int C7_PHASE_KINJI_HOSTILE = 609;
    private static final int C7_PHASE_KINJI_ALLIES = 610;
    /**
     * There is no phase 611. Ids need not be contiguous.
     */
    private static final int C7_PHASE_HABA = 612;

    private static final int C7_PHASE_HIGURUMA_FRIEND = 613;
    private static final int C7_PHASE_HIGURUMA_DOMAIN = 614;
    private static final int C7_PHASE_END_WAIT = 615;

    /**
     * Chapter 8 phases start at 700 rather than 701, unlike the other chapters.
     */
    private static final int C8_PHASE_INTRO = 700;
    private static final int C8_PHASE_DHRUV_DELAY = 701;
    private static final int C8_PHASE_DHRUV = 702;
    private static final int C8_PHASE_KURO_SPAWN = 703;
    private static final int C8_PHASE_KURO = 704;
    private static final int C8_PHASE_URORYU = 705;
    private static final int C8_PHASE_URORYU_WAIT = 706;
    private static final int C8_PHASE_KASHIMO = 707;
    private static final int C8_PHASE_KASHIMO_WAIT = 708;
    private static final int C8_PHASE_KAMO_NAOYA = 709;
    private static final int C8_PHASE_NAOYA_SPECIAL = 710;
    private static final int C8_PHASE_NAOYA_WAIT = 711;
    private static final int C8_PHASE_ALLIES_DIALOG = 712;
    private static final int C8_PHASE_TRANSFORM = 713;
    private static final int C8_PHASE_YOROZU2_DELAY = 714;
    private static final int C8_PHASE_YOROZU2 = 715;
    private static final int C8_PHASE_YOROZU_HOSTILE = 716;
    private static final int C8_PHASE_YOROZU_WAIT = 717;
    private static final int C8_PHASE_GIVE_TOOL = 718;
    private static final int C8_PHASE_FINAL_DELAY = 719;
    private static final int C8_PHASE_FINAL_SPAWN = 720;
    private static final int C8_PHASE_END_WAIT = 721;

    private static final int COLOR_NARRATOR = 0xFFFFFF;

    private static final int COLOR_KENJAKU = 0xAA66CC;
    private static final int COLOR_HANA = 0x88BB88;
    private static final int COLOR_YUTA = 0xFF69B4;
    private static final int COLOR_RYU = 0x4FA9FF;

    /**
     * Delay between dialogue lines. At 20 ticks per second, 40 ticks is 2 seconds.
     */
    private static final long LINE_GAP_TICKS = 40L;
    /**
     * Title display time. 100 ticks is 5 seconds at 20 ticks per second.
     */
    private static final int TITLE_TICKS = 100;
    /**
     * The barrier spans 25 blocks around its anchor horizontally, and from 10 below to 60 above
     * vertically: 71 layers including the anchor layer.
     */
    private static final int BARRIER_RADIUS = 25;
    private static final int BARRIER_BELOW = 10;
    private static final int BARRIER_ABOVE = 60;
    /**
     * Spawns keep this many blocks inside the barrier radius. With a radius of 25, that leaves a
     * usable spawn distance of 23.
     */
    private static final int BARRIER_SPAWN_MARGIN = 2;
    /**
     * Holds at most one barrier per level, because the map is keyed by ServerLevel. It is a
     * concurrent map so it can be read and written from different threads without external
     * locking.
     */
    private static final Map<ServerLevel, BarrierInfo> ACTIVE_BARRIERS = new ConcurrentHashMap<>();

    // NBT keys for story state and persisted progress
    private static final String STORY_ACTIVE_KEY = "rjjk_story_active";
    private static final String CRYSTAL_GIVEN_KEY = "rjjk_memory_crystal_given";
    private static final String GRADE4_DONE_KEY = "rjjk_grade4_sorcerer_done";
    private static final String PROLOGUE_DONE_KEY = "rjjk_story_prologue_done";
    private static final String CHAPTER2_DONE_KEY = "rjjk_story_chapter2_done";
    private static final String CHAPTER3_DONE_KEY = "rjjk_story_chapter3_done";
    private static final String CHAPTER4_DONE_KEY = "rjjk_story_chapter4_done";
    private static final String CHAPTER5_DONE_KEY = "rjjk_story_chapter5_done";
    private static final String CHAPTER6_DONE_KEY = "rjjk_story_chapter6_done";
    private static final String CHAPTER7_DONE_KEY = "rjjk_story_chapter7_done";
    private static final String CHAPTER8_DONE_KEY = "rjjk_story_chapter8_done";
    private static final String CHAPTER9_DONE_KEY = "rjjk_story_chapter9_done";
    private static final String C7_SOUL_BLADE_KEY = "rjjk_c7_soul_release_blade_given";
    private static final String C8_GOD_BLADE_KEY = "rjjk_c8_god_blade_given";
    private static final String FINGER1_KEY = "rjjk_story_finger_1_given";
    private static final String FINGER2_KEY = "rjjk_story_finger_2_given";
    private static final String GRADE3_DONE_KEY = "rjjk_grade3_sorcerer_done";
    private static final String GRADE2SEMI_DONE_KEY = "rjjk_grade2semi_sorcerer_done";
    private static final String GRADE2_DONE_KEY = "rjjk_grade2_sorcerer_done";
    private static final String GRADE1SEMI_DONE_KEY = "rjjk_grade1semi_sorcerer_done";
    private static final String GRADE1_DONE_KEY = "rjjk_grade1_sorcerer_done";
    public static final String STORY_FIXED_STRENGTH_KEY = "rjjk_story_fixed_strength";
    private static final String SESSION_KEY = "rjjk_story_session";
    private static final String BARRIER_KEY = "rjjk_story_barrier";
    private static final String FROZEN_KEY = "rjjk_frozen";
    private static final String FROZEN_SPEED_KEY = "rjjk_frozen_speed";
    public static final String STORY_MOB_KEY = "rjjk_story_mob";
    /**
     * Aggro ranges in blocks. Chapter 7 matches the general story range, and the two chapter 9
     * routes widen it to 80 and 70.
     */
    public static final double STORY_AGGRO_DISTANCE = 60.0;
    public static final double C7_AGGRO_DISTANCE = 60.0;
    public static final double C9G_AGGRO_DISTANCE = 80.0;
    public static final double C9S_AGGRO_DISTANCE = 70.0;
    public static final String C9G_BOSS_KEY = "rjjk_c9_highspec_sukuna";
    public static final String C9S_MOB_KEY = "rjjk_c9s_saga_mob";
    /**
     * Fraction used to cap story damage. For example, at 0.25 a 40-health target gives a cap of
     * 10.
     */
    private static final float STORY_DAMAGE_CAP_RATIO = 0.25F;

    // Sorcerer grade advancements and their criteria
    private static final ResourceLocation GRADE4_ADVANCEMENT = new ResourceLocation("jujutsucraft", "sorcerer_grade_4");
    private static final String GRADE4_CRITERION = "sorcerer_grade_4_0";
    private static final ResourceLocation GRADE3_ADVANCEMENT = new ResourceLocation("jujutsucraft", "sorcerer_grade_3");
    private static final String GRADE3_CRITERION = "sorcerer_grade_3_0";
    private static final ResourceLocation GRADE2SEMI_ADVANCEMENT = new ResourceLocation("jujutsucraft",
            "sorcerer_grade_2_semi");
    private static final String GRADE2SEMI_CRITERION = "sorcerer_grade_2_semi_0";
    private static final ResourceLocation GRADE2_ADVANCEMENT = new ResourceLocation("jujutsucraft", "sorcerer_grade_2");
    private static final String GRADE2_CRITERION = "sorcerer_grade_2_0";
    private static final ResourceLocation GRADE1SEMI_ADVANCEMENT = new ResourceLocation("jujutsucraft",
            "sorcerer_grade_1_semi");
    private static final String GRADE1SEMI_CRITERION = "sorcerer_grade_1_semi_0";
    private static final ResourceLocation GRADE1_ADVANCEMENT = new ResourceLocation("jujutsucraft", "sorcerer_grade_1");
    private static final String GRADE1_CRITERION = "sorcerer_grade_1_0";
    private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT = new ResourceLocation("jujutsucraft",
            "sorcerer_grade_special");
    private static final String SPECIAL_GRADE_CRITERION = "sorcerer_grade_special_0";

    /**
     * Marker values used as friend numbers. They are kept far apart (1.0E9, 1.5E9, 1.6E9) so the
     * hostile group and the two contestant groups stay distinct.
     */
    private static final double HOSTILE_FRIEND_NUM = 1E09;
    private static final double URO_CONTESTANT_FRIEND = 1.5E09;
    private static final double RYU_CONTESTANT_FRIEND = 1.6E09;
    /**
     * One story session per player, keyed by UUID. It is a concurrent map for the same reason as
     * ACTIVE_BARRIERS.
     */
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    private static final int C9_PHASE_OPEN = 900;
    private static final int C9G_PHASE_SPAWN_SUKUNA = 901;
    private static final int C9G_PHASE_SUKUNA_FIGHT = 902;
    private static final int C9S_PHASE_GOJO = 940;
    private static final int C9S_PHASE_GOJO_WAIT = 941;
    private static final int C9S_PHASE_KASHIMO_DELAY = 942;
    private static final int C9S_PHASE_KASHIMO_FRIEND = 943;
    private static final int C9S_PHASE_KASHIMO_TURN = 944;
    private static final int C9S_PHASE_KASHIMO_FIGHT = 945;
    private static final int C9S_PHASE_ITADORI_DELAY = 946;
    private static final int C9S_PHASE_HIGURUMA = 947;
    private static final int C9S_PHASE_TRIO = 948;
    private static final int C9S_PHASE_HIGURUMA_DEATH = 949;
    private static final int C9S_PHASE_OKKOTSU = 950;
    private static final int C9S_PHASE_KUSAKABE = 951;
    private static final int C9S_PHASE_LARUE = 952;
    private static final int C9S_PHASE_TAIL = 953;
    /**
     * Chapter 9 uses 900 to 905 for shared and Gojo-route phases and 940 to 953 for the other
     * route. C9_PHASE_FINAL (905) must not collide with either block.
     */
    private static final int C9_PHASE_FINAL = 905;
    private static final int COLOR_KASHIMO_PURPLE = 0xBB77FF;

    // {max health, strength} pairs for chapter 9 allies and foes
    private static final double[] C9S_KASHIMO_HP_STR = {500, 22};
    private static final double[] C9S_ITADORI_HP_STR = {700, 20};
    private static final double C9S_ITADORI_ARMOR = 35;
    private static final double[] C9S_HIGURUMA_HP_STR = {400, 18};
    private static final double C9S_HIGURUMA_ARMOR = 20;
    private static final double[] C9S_KUSAKABE_HP_STR = {500, 20};
    private static final double C9S_KUSAKABE_ARMOR = 25;
    private static final double[] C9S_CHOSO_HP_STR = {500, 20};
    private static final double C9S_CHOSO_ARMOR = 25;
    private static final double[] C9S_INO_HP_STR = {300, 17};
    private static final double C9S_INO_ARMOR = 20;
    private static final double[] C9S_OKKOTSU_HP_STR = {800, 33};
    private static final double C9S_OKKOTSU_ARMOR = 30;
    private static final double[] C9S_MAKI_HP_STR = {400, 30};
    private static final double[] C9S_TODO_HP_STR = {400, 21};
    private static final double C9S_TODO_ARMOR = 20;
    /**
     * Upper limits applied to the player during this part of chapter 9: strength level 30 and
     * armor 25.
     */
    private static final int C9S_PLAYER_STR_CAP_LEVEL = 30;
    private static final double C9S_PLAYER_ARMOR_CAP = 25;
    private static final double C9S_GOJO_SPAWN_DIST = 20;
    /**
     * Skill ids passed through for these characters' signature moves. The values must match the
     * ids the skill system expects.
     */
    private static final double C9S_SKILL_GOJO_PURPLE = 215;
    private static final double C9S_SKILL_HIGURUMA_DOMAIN = 2720;
    private static final double C9S_SKILL_OKKOTSU_DOMAIN = 520;
    private static final double C9S_SKILL_ITADORI_DOMAIN = 2120;

    private static final ResourceKey<Level> CURSE_MANIPULATION_DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension"));

    /**
     * A key that was never written reads as false, so every chapter counts as unfinished until
     * putPersisted marks it.
     */
    private static boolean getPersisted(ServerPlayer player, String key) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(key);
    }

    /**
     * The compound is written back under "PlayerPersisted" after the flag is set. This makes the
     * value stick even when the lookup returned a fresh tag that was not yet attached.
     */
    private static void putPersisted(ServerPlayer player, String key, boolean value) {
        CompoundTag pd = player.getPersistentData();
        CompoundTag p = pd.m_128469_("PlayerPersisted");
        p.m_128379_(key, value);
        pd.m_128365_("PlayerPersisted", p);
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private StoryModeHandler() {}

    public static boolean isStoryActive(ServerPlayer player) {
        // Reads the top-level persistent data, not the "PlayerPersisted" compound, so the active
        // flag lives apart from chapter progress. The literal must stay equal to STORY_ACTIVE_KEY.
        return player.getPersistentData().m_128471_("rjjk_story_active");
    }

    public static boolean isPrologueDone(ServerPlayer player) {
        // These literals repeat the *_DONE_KEY constants, and each pair must be kept identical or
        // progress will be read from a different key.
        return getPersisted(player, "rjjk_story_prologue_done");
    }

    public static boolean isChapter2Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter2_done");
    }

    public static boolean isChapter3Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter3_done");
    }

    public static boolean isChapter4Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter4_done");
    }

    public static boolean isChapter5Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter5_done");
    }

    public static boolean isChapter6Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter6_done");
    }

    public static boolean isChapter7Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter7_done");
    }

    public static boolean isChapter8Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter8_done");
    }

    public static boolean isChapter9Done(ServerPlayer player) {
        return getPersisted(player, "rjjk_story_chapter9_done");
    }

    // Starts the first chapter the player has not finished yet
    public static void startStory(ServerPlayer player) {
        // Returns before any state is read or written when this level flag is set.
        if (player.m_9236_().f_46443_) return;

        // Refuses to start a chapter while one is already running, so two sessions cannot overlap
        // for the same player.
        if (isStoryActive(player)) return;

        // Checked from the highest finished chapter down, so the latest completion decides where
        // the player resumes. Chapter 9 completion is not checked, so a player who finished
        // chapter 8 always starts Shinjuku Gojo here.
        if(isChapter8Done(player)) {
            startShinjukuGojo(player);
        } else if (isChapter7Done(player)) {
            startCullingEpilogue(player);
        } else if (isChapter6Done(player)) {
            startCullingPrelude(player);
        } else if (isChapter5Done(player)) {
            startShibuya(player);
        } else if (isChapter4Done(player)) {
            startBridge(player);
        } else if (isChapter3Done(player)) {
            startKyoto(player);
        } else if (isChapter2Done(player)) {
            startFish(player);
        } else if (isPrologueDone(player)) {
            startFetalCurse(player);
        } else {
            startPrologue(player);
        }
    }

}
