/*
 * Runs a server-side story mode in which each chapter is a state machine whose phase number moves
 * on when queued dialogue has been shown, a timer runs out or tracked entities die. A start method
 * sets the active flag, registers a StorySession, turns off mob spawning, rings the area, sets up
 * the faction, spawns actors and queues lines. onPlayerTick then calls process every tick, which
 * sends due lines, runs the chapter step and saves the session so tryResumeStory can rebuild it
 * after a relog. Every exit goes through cleanup.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterListPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.SukunaFingerFoodEatenProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Per-level record of an active ring: the anchor column and the half-width of the square.
     * spawnRaw reads it to clamp spawn coordinates, and loadBarrier recreates it on resume. Only x
     * and z are kept because spawn clamping never changes height.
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

    /**
     * Speaker colours passed to colored(). Each is a plain 0xRRGGBB value that becomes the style
     * colour of a chat line.
     */
    private static final int COLOR_GOJO = 0x4DA6FF;
    private static final int COLOR_SUKUNA = 0xFF3030;

    /**
     * Chapter ids are sent to the client in ChapterListPacket, come back through startChapter, and
     * are saved as the session's "chapter" NBT int. Existing numbers must therefore stay stable,
     * or a resumed session is dispatched to the wrong process method.
     */
    public static final int CHAPTER_PROLOGUE = 1;
    public static final int CHAPTER_FETAL_CURSE = 2;
    public static final int CHAPTER_FISH = 3;
    public static final int CHAPTER_KYOTO = 4;

    public static final int CHAPTER_BRIDGE = 5;

    public static final int CHAPTER_SHIBUYA = 6;

    public static final int CHAPTER_CULLING_PRELUDE = 7;

    public static final int CHAPTER_CULLING_EPILOGUE = 8;

    public static final int CHAPTER_SHINJUKU_GOJO = 9;

    public static final int CHAPTER_SHINJUKU_SUKUNA = 10;

    // Prologue phases
    private static final int PHASE_INTRO_LINES = 1;
    /**
     * Prologue phases run 1 to 7 in order, and processPrologue moves to the next one when its
     * condition holds. Each value is saved as the session phase every tick, so renumbering a phase
     * breaks sessions resumed from disk.
     */
    private static final int PHASE_SPIRITS = 2;
    private static final int PHASE_GOJO_WAIT = 3;
    private static final int PHASE_GOJO_LINES = 4;
    private static final int PHASE_POSSESS = 5;
    private static final int PHASE_ACHIEVE_LINES = 6;
    private static final int PHASE_FINGER_LINES = 7;

    /**
     * Each chapter uses its own hundred-range of phase numbers (101, 201, 301 and so on), so a
     * saved phase points to one step only. process still dispatches on the chapter field, not on
     * the phase range.
     */
    private static final int C2_PHASE_INTRO_LINES = 101;
    private static final int C2_PHASE_WAVE1_LINES = 102;
    private static final int C2_PHASE_SPIRIT01_LINES = 103;
    private static final int C2_PHASE_POSSESS_LINES = 104;
    private static final int C2_PHASE_WAIT_SPIRIT01_DEATH = 105;
    private static final int C2_PHASE_FINAL_LINES = 106;

    /**
     * Fish chapter phases, 201 to 213. The two WAIT_MAHITO steps fire on the mahito entity's
     * health ratio, checked every tick through hpBelow, at 60% and then at 50%.
     */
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

    /**
     * Bridge chapter phases, 401 to 405. The Shibuya phases start on the next line at 501.
     */
    private static final int C5_PHASE_INTRO_LINES = 401;
    private static final int C5_PHASE_WAIT_DELAY = 402;
    private static final int C5_PHASE_WAIT_KECHIZU = 403;
    private static final int C5_PHASE_WAIT_ESO = 404;
    private static final int C5_PHASE_WAIT_SPIRIT01 = 405;
    /**
     * Shibuya phases. They are listed roughly in story order, but the run after DAGON_WAIT goes to
     * 525 and only then to FINGER_WAIT at 510, so phase numbers do not only rise.
     */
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
     * Reached from DAGON_WAIT once dagon dies. After a 60-tick pause it spawns jogo and the twins
     * in front of the player, feeds one finger, freezes the player and hands over to FINGER_WAIT.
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

    /**
     * Culling prelude phases. No case uses 611, so the run goes from KINJI_ALLIES (610) straight
     * to HABA (612).
     */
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
    private static final int C7_PHASE_HABA = 612;

    private static final int C7_PHASE_HIGURUMA_FRIEND = 613;
    private static final int C7_PHASE_HIGURUMA_DOMAIN = 614;
    private static final int C7_PHASE_END_WAIT = 615;

    /**
     * Culling epilogue phases start at 700 rather than at 701 and run in order to 721;
     * processCullingEpilogue handles each in a classic switch.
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

    /**
     * White narrator colour, paired with the escaped narrator speaker name in the epilogue and
     * Shinjuku chapters.
     */
    private static final int COLOR_NARRATOR = 0xFFFFFF;

    private static final int COLOR_KENJAKU = 0xAA66CC;
    private static final int COLOR_HANA = 0x88BB88;
    private static final int COLOR_YUTA = 0xFF69B4;
    private static final int COLOR_RYU = 0x4FA9FF;

    /**
     * Spacing between queued lines. enqueue adds 40 ticks per line, which at the normal 20 ticks
     * per second is two seconds, so five lines queued after resetLineTiming finish 200 ticks
     * later.
     */
    private static final long LINE_GAP_TICKS = 40L;
    /**
     * Title duration sent in StoryTitlePacket: 100 ticks, five seconds at 20 ticks per second.
     * Start and end titles both use it.
     */
    private static final int TITLE_TICKS = 100;
    /**
     * Half-width of the square ring around the anchor. The ring stands on x or z equal to anchor ±
     * 25, which leaves a 49 by 49 area inside it.
     */
    private static final int BARRIER_RADIUS = 25;
    /**
     * Vertical band of the ring, from anchor y minus 10 up to anchor y plus 60, which is 71
     * layers. containStoryMobs clamps stray mobs into the same band.
     */
    private static final int BARRIER_BELOW = 10;
    private static final int BARRIER_ABOVE = 60;
    /**
     * Inset used when clamping: spawns and pulled-back mobs land within anchor ± 23, two blocks
     * inside the ring rather than in it.
     */
    private static final int BARRIER_SPAWN_MARGIN = 2;
    /**
     * One ring per ServerLevel, written by buildBarrier and loadBarrier and removed by
     * removeBarrier. Because the level is the key, a later session in the same level replaces the
     * earlier entry, and spawnRaw clamps every spawn in that level to it.
     */
    private static final Map<ServerLevel, BarrierInfo> ACTIVE_BARRIERS = new ConcurrentHashMap<>();

    // NBT keys for story state and persisted progress
    private static final String STORY_ACTIVE_KEY = "rjjk_story_active";
    /**
     * Keys for flags kept in the PlayerPersisted sub-compound. The call sites below spell the same
     * text out directly rather than using these constants, so change both together.
     */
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
    /**
     * Public marker set on mobs whose strength effect the story assigns: the two mahito spawns and
     * every target of applySagaEnemyStats. It is only written in this class.
     */
    public static final String STORY_FIXED_STRENGTH_KEY = "rjjk_story_fixed_strength";
    /**
     * Root-level key holding the serialized StorySession. saveSession writes it every tick,
     * loadSession reads it, and clearSavedSession removes it.
     */
    private static final String SESSION_KEY = "rjjk_story_session";
    /**
     * Root-level marker compound that persistBarrier writes when a ring is built. Its presence
     * lets loadBarrier restore the spawn clamp and lets cleanup know a ring existed.
     */
    private static final String BARRIER_KEY = "rjjk_story_barrier";
    /**
     * The freeze flag and the movement speed saved when freezing. setPlayerNoMove writes both, and
     * onPlayerTick reads the flag to cancel horizontal motion.
     */
    private static final String FROZEN_KEY = "rjjk_frozen";
    private static final String FROZEN_SPEED_KEY = "rjjk_frozen_speed";
    /**
     * Public tag that spawnRaw puts on every living entity it spawns. containStoryMobs pulls
     * tagged mobs back and clearOtherLiving removes leftovers through isStoryMob.
     */
    public static final String STORY_MOB_KEY = "rjjk_story_mob";
    /**
     * Follow range that spawnRaw gives every story spawn. The two C9 values are returned by
     * storyLockDistance for the Gojo-side boss and the saga mobs.
     */
    public static final double STORY_AGGRO_DISTANCE = 60.0;
    public static final double C7_AGGRO_DISTANCE = 60.0;
    public static final double C9G_AGGRO_DISTANCE = 80.0;
    public static final double C9S_AGGRO_DISTANCE = 70.0;
    /**
     * Flag on the Gojo-side Sukuna boss. storyLockDistance checks it first and returns 80 for it.
     */
    public static final String C9G_BOSS_KEY = "rjjk_c9_highspec_sukuna";
    /**
     * Flag on Sukuna-side saga enemies and on the Rika summons taken over by
     * sagaAlignSummonedRika, which also uses it to skip summons it has already handled.
     */
    public static final String C9S_MOB_KEY = "rjjk_c9s_saga_mob";
    /**
     * Largest share of max health one hit may take from a participant. With 20 max health the cap
     * is 5; with 2 max health the product 0.5 is raised to the floor of 1.
     */
    private static final float STORY_DAMAGE_CAP_RATIO = 0.25F;

    // Sorcerer grade advancements and their criteria
    private static final ResourceLocation GRADE4_ADVANCEMENT = new ResourceLocation("jujutsucraft", "sorcerer_grade_4");
    /**
     * Criterion awarded with the matching advancement. Each grant method pairs one advancement id
     * with one criterion name, written out as a literal at the call.
     */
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
     * friend_num given to story enemies. storyFriendNum always lies between 1 and 100,000,000, so
     * a player's faction number can never equal this value or the two contestant values below.
     */
    private static final double HOSTILE_FRIEND_NUM = 1E09;
    /**
     * Separate faction numbers for the two epilogue contestants, so they are on neither the
     * player's side nor each other's. forceC8ContestantsMutual also points them at each other.
     */
    private static final double URO_CONTESTANT_FRIEND = 1.5E09;
    private static final double RYU_CONTESTANT_FRIEND = 1.6E09;
    /**
     * Live sessions keyed by player UUID. An entry exists only from a start or resume until
     * cleanup, and many handlers use containsKey as the test for a running story.
     */
    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Shinjuku phases. 900 opens both branches, 901 and 902 are the Gojo side, 940 to 953 the
     * Sukuna side, and 905, declared below, ends either one.
     */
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
     * Shared final phase. Both Shinjuku process methods call endShinjuku from it once the line
     * queue is empty.
     */
    private static final int C9_PHASE_FINAL = 905;
    private static final int COLOR_KASHIMO_PURPLE = 0xBB77FF;

    // {max health, strength} pairs for chapter 9 allies and foes
    private static final double[] C9S_KASHIMO_HP_STR = {500, 22};
    /**
     * Index 0 is max health and index 1 a strength level. applySagaEnemyStats turns level n into
     * amplifier n - 1, and the armor constant that follows some entries sets base armor.
     */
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
     * Strength level the player is held at in the Sukuna branch. weakenPlayerStrength and
     * tickSagaConstraints write amplifier 29 as a literal, which is this level minus 1.
     */
    private static final int C9S_PLAYER_STR_CAP_LEVEL = 30;
    /**
     * Base armor that weakenPlayerStrength sets on the player. The previous base is saved in
     * persistent data and put back by restorePlayerStrength.
     */
    private static final double C9S_PLAYER_ARMOR_CAP = 25;
    /**
     * Distance along +z from the player at which spawnSagaGojo places the saga gojo, before
     * spawnRaw clamping.
     */
    private static final double C9S_GOJO_SPAWN_DIST = 20;
    /**
     * Numbers that castSagaSkill stores under the caster's "skill" key before giving the
     * cursed-technique effect.
     */
    private static final double C9S_SKILL_GOJO_PURPLE = 215;
    private static final double C9S_SKILL_HIGURUMA_DOMAIN = 2720;
    private static final double C9S_SKILL_OKKOTSU_DOMAIN = 520;
    private static final double C9S_SKILL_ITADORI_DOMAIN = 2120;

    /**
     * Dimension that alignStoredCursesFriendNum searches for entities whose OWNER_UUID is the
     * player, so their friend_num can follow the player's story faction.
     */
    private static final ResourceKey<Level> CURSE_MANIPULATION_DIMENSION =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension"));

    /**
     * Reads a flag from the PlayerPersisted sub-compound. A missing sub-compound or key reads as
     * false, so progress never recorded counts as not done.
     */
    private static boolean getPersisted(ServerPlayer player, String key) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(key);
    }

    /**
     * Writes a flag into PlayerPersisted. The sub-compound is put back explicitly because fetching
     * a missing compound returns a fresh tag that is not attached to the parent; without the put,
     * the first write would be lost.
     */
    private static void putPersisted(ServerPlayer player, String key, boolean value) {
        CompoundTag pd = player.getPersistentData();
        CompoundTag p = pd.m_128469_("PlayerPersisted");
        p.m_128379_(key, value);
        pd.m_128365_("PlayerPersisted", p);
    }

    private StoryModeHandler() {}

    /**
     * The active flag sits in the root persistent data, not under PlayerPersisted. Every start
     * method sets it, and cleanup clears it in its finally block.
     */
    public static boolean isStoryActive(ServerPlayer player) {
        return player.getPersistentData().m_128471_("rjjk_story_active");
    }

    /**
     * Done flags are set only by the chapter end methods. They gate startChapter and the lock
     * states in sendChapterList.
     */
    public static boolean isPrologueDone(ServerPlayer player) {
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
        // Client-side player copies never run story logic; every public entry point repeats this
        // check.
        if (player.m_9236_().f_46443_) return;

        // A running story blocks a new one. Unlike startChapter, this path returns without telling
        // the player.
        if (isStoryActive(player)) return;

        // Checks from the latest chapter down, so the highest done flag picks its successor: with
        // chapters 1 to 5 done, chapter 5's flag matches and Shibuya starts. With chapter 8 done
        // the Gojo-side Shinjuku chapter always starts; the Sukuna side is reached only through
        // startChapter.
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

    /** 章节列表条目：发送给客户端的章节信息。 */
    public static class ChapterInfo {
        /**
         * Chapter id as in the CHAPTER_ constants, echoed back by the client when a chapter is
         * picked.
         */
        public final int id;
        public final String title;
        /**
         * True when the prerequisite chapter's done flag is unset. startChapter checks the same
         * flag again on the server.
         */
        public final boolean locked;

        public ChapterInfo(int id, String title, boolean locked) {
            this.id = id;
            this.title = title;
            this.locked = locked;
        }
    }

    // ==================== 开始剧情 ====================

    /**
     * 按章节ID开始对应剧情；前置章节未完成时提示章节已锁定。
     */
    public static void startChapter(ServerPlayer player, int chapterId) {
        if (player.m_9236_().f_46443_) return;
        // The busy message goes to the action bar (the true argument) instead of chat.
        if (isStoryActive(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.story_already_active"), true); // 忙碌中
            return;
        }
        // Every chapter after the prologue requires the previous chapter's done flag, and both
        // Shinjuku branches need chapter 8. An unknown id falls to the empty default and does
        // nothing.
        switch (chapterId) {
            case CHAPTER_PROLOGUE -> startPrologue(player);
            case CHAPTER_FETAL_CURSE -> {
                if (!isPrologueDone(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startFetalCurse(player);
            }
            case CHAPTER_FISH -> {
                if (!isChapter2Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startFish(player);
            }
            case CHAPTER_KYOTO -> {
                if (!isChapter3Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startKyoto(player);
            }
            case CHAPTER_BRIDGE -> {
                if (!isChapter4Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startBridge(player);
            }
            case CHAPTER_SHIBUYA -> {
                if (!isChapter5Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShibuya(player);
            }
            case CHAPTER_CULLING_PRELUDE -> {
                if (!isChapter6Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startCullingPrelude(player);
            }
            case CHAPTER_CULLING_EPILOGUE -> {
                if (!isChapter7Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startCullingEpilogue(player);
            }
            case CHAPTER_SHINJUKU_GOJO -> {
                if (!isChapter8Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShinjukuGojo(player);
            }
            case CHAPTER_SHINJUKU_SUKUNA -> {
                if (!isChapter8Done(player)) { player.m_5661_(Component.m_237115_("message.rjjk.story_chapter_locked"), true); return; }
                startShinjukuSukuna(player);
            }
            default -> { }
        }
    }

    /** 发送章节列表给客户端，根据当前进度计算锁定状态。 */
    public static void sendChapterList(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        // Ten entries in chapter order. The prologue is never locked; each later entry is locked
        // while its prerequisite flag is unset.
        List<ChapterInfo> chapters = new ArrayList<>();

        // 序章 — 始终解锁
        chapters.add(new ChapterInfo(CHAPTER_PROLOGUE, "序章", false));

        // 咒胎戴天 — 序章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_FETAL_CURSE, "咒胎戴天", !isPrologueDone(player)));

        // 幼鱼与逆罚 — 第二章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_FISH, "幼鱼与逆罚", !isChapter2Done(player)));

        // 京都姐妹学校交流会 — 第三章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_KYOTO, "京都姐妹学校交流会", !isChapter3Done(player)));

        // 起手雷同八十八桥 — 第四章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_BRIDGE, "起手雷同八十八桥", !isChapter4Done(player)));

        // 涉谷事变 — 第五章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_SHIBUYA, "涉谷事变", !isChapter5Done(player)));

        // 死灭回游前篇 — 第六章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_CULLING_PRELUDE, "死灭回游前篇", !isChapter6Done(player)));

        // 死灭回游后篇 — 第七章完成后解锁
        chapters.add(new ChapterInfo(CHAPTER_CULLING_EPILOGUE, "死灭回游后篇", !isChapter7Done(player)));

        // 新宿决战 — 第八章完成后解锁两个分支章节
        chapters.add(new ChapterInfo(CHAPTER_SHINJUKU_GOJO, "新宿决战·高专方", !isChapter8Done(player)));
        // Both Shinjuku branches unlock together when chapter 8 is done.
        chapters.add(new ChapterInfo(CHAPTER_SHINJUKU_SUKUNA, "新宿决战·宿傩方", !isChapter8Done(player)));

        // Sent only to this player through the mod's network channel.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ChapterListPacket(chapters));
    }

    /** 强制结束当前剧情并清理。 */
    public static void forceEndStory(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        // With no story running, the player gets an action-bar notice and nothing is torn down.
        if (!isStoryActive(player)) {
            player.m_5661_(Component.m_237115_("message.rjjk.story_not_active"), true); // 尚未开始
            return;
        }
        // Ends without setting any done flag, so the chapter stays unfinished and can be started
        // again.
        cleanup(player);
        player.m_5661_(Component.m_237115_("message.rjjk.story_force_ended"), false); // 剧情已强制结束
    }

    // ==================== 序章 ====================


    private static void startPrologue(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        // The active flag and the SESSIONS entry are set before the try block, so a failure
        // anywhere below reaches rollbackStart and then cleanup, which needs both to find what to
        // undo.
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_PROLOGUE;
        SESSIONS.put(player.m_20148_(), session);

        // --- 初始化失败时回滚 ---
        try {
            // Every start method reads the level the player stands in now; the ring, the team and
            // the mob-spawning rule all belong to that level.
            ServerLevel level = player.m_284548_();

            // -序章- 标题 (停留5秒)
            sendTitle(player, "-序章-", TITLE_TICKS);

            // 清除附近不需要的生物
            clearOtherLiving(level, player);

            // 记录并关闭自然生怪
            session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
            // Natural mob spawning is switched off for the story. The recorded value decides
            // whether cleanup turns it back on later.
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

            // 以玩家位置为锚点搭建结界
            session.anchor = player.m_20183_();
            buildBarrier(level, session);

            // 队伍：玩家 + 伏黑惠
            session.teamName = "rjjk_story_" + player.m_20148_().toString().substring(0, 8);
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83492_(session.teamName);
            // The new team has friendly fire turned off, so the player and megumi cannot hurt each
            // other.
            team.m_83355_(false);
            sb.m_6546_(player.m_6302_(), team);

            // 伏黑惠
            session.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
            if (session.megumi != null) sb.m_6546_(session.megumi.m_6302_(), team);

            // 同步 friend_num 到玩家、已存储的咒灵与伏黑惠
            session.friendNum = storyFriendNum(player);
            session.originalPlayerFriendNum = player.getPersistentData().m_128459_("friend_num");
            player.getPersistentData().m_128347_("friend_num", session.friendNum);
            alignStoredCursesFriendNum(player, session.friendNum);
            setFriendNum(session.megumi, session.friendNum);

            // The first line comes due 40 ticks from now and each later one 40 ticks after the
            // previous.
            resetLineTiming(session);
            enqueue(session, colored("伏黑惠", "你持有非常危险的咒物，现在请交给我。", 0xFFFFFF));
            enqueue(session, colored("伏黑惠", "里面是空的！", 0xFFFFFF));
            enqueue(session, colored("虎杖悠仁", "被学长他们带走了", 0xFFFFFF));
            enqueue(session, colored("伏黑惠", "快赶过去，不然他们会死的", 0xFFFFFF));
            // The phase is set only after every setup step succeeded. If an exception hits
            // earlier, rollbackStart removes the session before it can tick.
            session.phase = PHASE_INTRO_LINES;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第二章：咒胎戴天 ====================

    private static void startFetalCurse(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_FETAL_CURSE;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-咒胎戴天-", TITLE_TICKS);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        session.teamName = "rjjk_story_" + player.m_20148_().toString().substring(0, 8);
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83492_(session.teamName);
        team.m_83355_(false);
        sb.m_6546_(player.m_6302_(), team);

        // Megumi spawns two blocks along +z and nobara two along -z, so they flank the player.
        // Both join the team and get the session friend_num.
        session.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
        if (session.megumi != null) sb.m_6546_(session.megumi.m_6302_(), team);

        session.nobara = spawn(level, JujutsucraftModEntities.NOBARA_KUGISAKI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() - 2.0);
        if (session.nobara != null) sb.m_6546_(session.nobara.m_6302_(), team);

        session.friendNum = storyFriendNum(player);
        session.originalPlayerFriendNum = player.getPersistentData().m_128459_("friend_num");
        player.getPersistentData().m_128347_("friend_num", session.friendNum);
        alignStoredCursesFriendNum(player, session.friendNum);
        setFriendNum(session.megumi, session.friendNum);
        setFriendNum(session.nobara, session.friendNum);

        // Six intro lines queued at 40-tick spacing; C2_PHASE_INTRO_LINES waits until all have
        // been sent.
        resetLineTiming(session);
        enqueue(session, colored("虎杖悠仁", "我说，特级什么的我还没搞明白…", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "本来应该派遣与咒灵同等级的术师执行任务的。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "那五条老师人呢？", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "今天这种情况应该是五条老师吧", 0xFFFFFF));
        enqueue(session, colored("伊地知洁高", "干这行的经常人手不足，接下超出能力范围的任务也是家常便饭，但是这次的情况是既紧急又异常。", 0xFFFFFF));
        enqueue(session, colored("伊地知洁高", "遇到特级咒灵的选项只有两个：「逃」或者「死」，绝对不要战斗。", 0xFFFFFF));

            session.phase = C2_PHASE_INTRO_LINES;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第三章：幼鱼与逆罚 ====================

    private static void startFish(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_FISH;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-幼鱼与逆罚-", TITLE_TICKS);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        // 阵营：使用阵营系统代替手动加入队伍
        initFaction(session, level);

        // spawnAlly spawns, makes persistent, joins the team and sets friend_num in one call,
        // replacing the manual steps of the first two chapters.
        session.nanami = spawnAlly(session, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);

        resetLineTiming(session);
        enqueue(session, colored("七海建人", "我不认同你是咒术师，请你尽力证明你是有用的，哪怕带着宿傩这一炸弹", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "但是，我会变强的。不变强的话，甚至都不能选择自己的死法。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "……我很弱，也派不上什么用场。这一点我最近已经深刻体会到了。", 0xFFFFFF));
        enqueue(session, colored("七海建人", "不要跟我说，去跟上头说吧。说白了，你怎么样，我都无所谓。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "不用你说，我也会让你认同我的。再稍等片刻吧。", 0xFFFFFF));

        session.phase = C3_PHASE_NANAMI_LINES;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ==================== 第四章：京都姐妹学校交流会 ====================

    private static void startKyoto(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_KYOTO;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();

        sendTitle(player, "-京都姐妹学校交流会-", TITLE_TICKS);

        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);

        // 阵营：使用阵营系统代替手动加入队伍
        initFaction(session, level);

        // 锁定玩家血量
        LockHealthHandler.setLockHealth(player, true);

        // 东堂葵生成后立即以玩家为目标
        session.todo = spawnRaw(level, JujutsucraftModEntities.TODO_AOI.get(),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 2.0);
        if (session.todo instanceof Mob m) m.m_6710_(player);

        resetLineTiming(session);
        enqueue(session, colored("虎杖悠仁", "别老是打头，要是变笨了怎么办", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "别担心，小高田说过\u201c男孩子笨一点正好。\u201d", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "谁啊，我对偶像没有兴趣", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "那你是怎么知道是偶像的？", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "你喜欢什么类型的女人", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "应该是高个子，大屁股的女生吧", 0xFFFFFF));
        enqueue(session, colored("东堂葵", "我们是挚友啊！", 0xFFFFFF));

            session.phase = C4_PHASE_TODO_LINES;
        } catch (Exception e) {
            rollbackStart(player, session, e);
        }
    }

    // ===== 阶段5：起手雷同八十八桥 =====

    private static void startBridge(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_BRIDGE;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-起手雷同八十八桥-", TITLE_TICKS);
        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);

        // 钉崎与伏黑分别生成在玩家两侧
        session.nobaraBridge = spawnAlly(session, level, JujutsucraftModEntities.NOBARA_KUGISAKI.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
        // The two allies leave at different steps: fushiguroShibuya after the 40-tick delay, and
        // nobaraBridge once eso dies.
        session.fushiguroShibuya = spawnAlly(session, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() - 2);

        // 剧情台词
        resetLineTiming(session);
        enqueue(session, colored("钉崎野蔷薇", "你也太不爱跟我们讲关于自己的事情了。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "没错。", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "但至少需要帮助的时候要对我们讲啊，我们不是朋友吗？", 0xFFFFFF));
        enqueue(session, colored("钉崎野蔷薇", "到这都没发现我们，看来你是真的着急了。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "我们倒不要求你什么事情都要告诉我们。", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "津美纪一直处在昏睡之中。这个八十八桥的诅咒只会出现在被诅咒者面前。如果本人不能申告的话，那她根本就不知道她什么时候会遇害。", 0xFFFFFF));
        enqueue(session, colored("伏黑惠", "所以，我想现在祓除它", 0xFFFFFF));
        session.phase = C5_PHASE_INTRO_LINES;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }

    // ===== 阶段6：涉谷事变 =====

    private static void startShibuya(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_SHIBUYA;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-涉谷事变-", TITLE_TICKS);
        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);

        // 生成咒灵，使其常驻并以玩家为目标
        session.curse22 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_22.get(),
            player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
        // The curse is made persistent and aimed at the player. C6_PHASE_CURSE22_WAIT waits for
        // its death.
        if (session.curse22 instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(player);
        }

        // 剧情台词
        resetLineTiming(session);
        enqueue(session, colored("蝗GUY", "你是咒术师吧，我可聪明了", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "补丁脸咒灵来了对吧，他在哪里", 0xFFFFFF));
        enqueue(session, colored("蝗GUY", "真人在下面，我在这里守着帐", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "真人的咒术不好你知道吗", 0xFFFFFF));
        enqueue(session, colored("蝗GUY", "味道差多了，我可聪明了，能品尝出来。", 0xFFFFFF));
        enqueue(session, colored("虎杖悠仁", "你们这算家伙，不许瞧不起人类", 0xFFFFFF));
        session.phase = C6_PHASE_CURSE22;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }

    // ===== 阶段7：死灭回游前篇 =====

    private static void startCullingPrelude(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        if (isStoryActive(player)) return;
        player.getPersistentData().m_128379_("rjjk_story_active", true);

        StorySession session = new StorySession(player);
        session.chapter = CHAPTER_CULLING_PRELUDE;
        SESSIONS.put(player.m_20148_(), session);

        try {
        ServerLevel level = player.m_284548_();
        sendTitle(player, "-死灭回游前篇-", TITLE_TICKS);
        clearOtherLiving(level, player);

        session.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());

        session.anchor = player.m_20183_();
        buildBarrier(level, session);
        initFaction(session, level);
        LockHealthHandler.setLockHealth(player, true);
        // No lines are queued here, so C7_PHASE_OPEN finds an empty queue and spawns Mai on the
        // first tick.
        resetLineTiming(session);
        session.phase = C7_PHASE_OPEN;
        } catch (Exception e) { rollbackStart(player, session, e); }
    }

    // ===== Tick 事件 =====

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick after the normal update (the END phase), and only on the
        // server.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // No session means no story; the handler returns without doing anything.
        StorySession s = SESSIONS.get(player.m_20148_());
        if (s == null) return;

        // process may call cleanup, which removes the session from SESSIONS. The lines below still
        // use s, which stays a valid object for this tick.
        process(s);
        // Post-decrement: from 0 the check passes on the first tick and resets to 20, values 20
        // down to 1 then fail, so containment runs once every 21 ticks.
        if (s.containCooldown-- <= 0) {
            s.containCooldown = 20;
            containStoryMobs(player.m_284548_(), s);
        }
        // 冻结时清除水平速度，只允许下落
        if (isPlayerFrozen(player)) {
            // Horizontal motion is zeroed and vertical motion kept only when downward. A jump with
            // y velocity 0.42 becomes 0, while a fall of -0.3 stays.
            Vec3 mv = player.m_20184_();
            player.m_20334_(0, Math.min(0, mv.f_82480_), 0);
        }
    }

    // 剧情参与者单次受到的伤害不超过其最大生命值的四分之一（至少 1）
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStoryParticipantHurt(LivingHurtEvent event) {
        // Applied in both the hurt and damage events, so the cap holds before and after armor and
        // absorption change the amount. HIGHEST priority makes lower-priority handlers see the
        // capped value.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!isStoryParticipant(victim)) return;

        // A zero or negative max health leaves the amount untouched.
        float max = victim.m_21233_();
        if (max <= 0) return;

        // Example: max health 100 gives a cap of 25, so a 40-point hit is cut to 25 and a 10-point
        // hit passes unchanged.
        float cap = Math.max(1.0f, max * STORY_DAMAGE_CAP_RATIO);
        if (event.getAmount() > cap) {
            event.setAmount(cap);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStoryParticipantDamage(LivingDamageEvent event) {
        // Same cap as onStoryParticipantHurt, applied again to the final amount.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (!isStoryParticipant(victim)) return;

        float max = victim.m_21233_();
        if (max <= 0) return;

        float cap = Math.max(1.0f, max * STORY_DAMAGE_CAP_RATIO);
        if (event.getAmount() > cap) {
            event.setAmount(cap);
        }
    }

    /**
     * A participant is a player with a live session, or an entity tagged as some player's Sukuna
     * possession body whose owner has a live session.
     */
    private static boolean isStoryParticipant(LivingEntity victim) {
        if (victim instanceof ServerPlayer player && SESSIONS.containsKey(player.m_20148_())) {
            return true;
        }
        // 宿傩附身的实体归属于其拥有者的剧情会话
        if (victim.getPersistentData().m_128471_("rjjk_sukuna_possess_entity")) {
            // A missing owner string reads as empty and is skipped. A string that is not a valid
            // UUID makes fromString throw, which counts as not a participant.
            String ownerUuid = victim.getPersistentData().m_128461_("rjjk_sukuna_possess_owner");
            if (!ownerUuid.isEmpty()) {
                try { return SESSIONS.containsKey(UUID.fromString(ownerUuid)); }
                catch (IllegalArgumentException e) { return false; }
            }
        }
        return false;
    }

    // ===== 事件 =====

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only players with a live session are cleaned up. cleanup also clears the saved session
        // and active flag, so after this runs there is nothing left for tryResumeStory.
        if (SESSIONS.containsKey(player.m_20148_())) cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The event carries the new player object.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // No SESSIONS check here: cleanup also loads and clears any saved session, so any clone of
        // a player in a story ends that story.
        cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Dying ends the story at once; the chapter's done flag is not set.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (SESSIONS.containsKey(player.m_20148_())) cleanup(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // 每个玩家只发放一次剧情记录水晶（按存档标记去重），背包满时掉落在地
        if (!getPersisted(player, "rjjk_memory_crystal_given")) {
            // The flag is written before the item is handed out. Each player gets the crystal only
            // on the first login that finds the flag unset.
            putPersisted(player, "rjjk_memory_crystal_given", true);
            // When the inventory cannot take the crystal, it is dropped at the player instead.
            if (!player.m_36356_(new ItemStack(ModItems.MEMORY_CRYSTAL.get()))) {
                player.m_36176_(new ItemStack(ModItems.MEMORY_CRYSTAL.get()), false);
            }
            player.m_5661_(Component.m_237115_("message.rjjk.story_crystal_grant"), false);
        }
        // Sweeps the ring block type within 60 blocks of the login spot before any resume. A
        // resumed session does not place its ring again, so after a relog only the spawn clamp and
        // containment remain.
        removeBarrierAround(player.m_284548_(), player.m_20185_(), player.m_20189_(), 60);
        // Resume runs after the sweep.
        tryResumeStory(player);
    }

    // 清除以 (cx, cz) 为中心、指定半径内整个高度范围的屏障方块
    private static void removeBarrierAround(ServerLevel level, double cx, double cz, int radius) {
        // Covers the square from floor(cx) - radius to floor(cx) + radius in x and z, at every
        // build height. With radius 60 that is 121 by 121 columns; at a 384-block world height,
        // about 5.6 million positions in one call.
        int x0 = (int) Math.floor(cx) - radius, x1 = (int) Math.floor(cx) + radius;
        int z0 = (int) Math.floor(cz) - radius, z1 = (int) Math.floor(cz) + radius;
        int minY = level.m_141937_(), maxY = level.m_151558_() - 1;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++)
            for (int y = minY; y <= maxY; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                // Only the block type that buildBarrier places is replaced by air. Flag 3 also
                // notifies neighbours, unlike the flag 2 used when building.
                if (level.m_8055_(pos).m_60713_(Blocks.f_50375_)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
    }

    // ===== 核心 =====

    private static void process(StorySession s) {
        // Any exception in a tick ends the story through cleanup, so a broken step cannot throw
        // again every tick.
        try {
        ServerLevel level = s.player.m_284548_();
        // Due lines are sent before the chapter step. A step that checks lines.isEmpty() therefore
        // sees the queue after this tick's lines have gone out.
        consumeDueLines(s, level);

        // Chapter 1 and any unknown chapter value fall through to processPrologue.
        if (s.chapter == CHAPTER_FETAL_CURSE) processFetalCurse(s, level);
        else if (s.chapter == CHAPTER_FISH) processFish(s, level);
        else if (s.chapter == CHAPTER_KYOTO) processKyoto(s, level);
        else if (s.chapter == CHAPTER_BRIDGE) processBridge(s, level);
        else if (s.chapter == CHAPTER_SHIBUYA) processShibuya(s, level);
        else if (s.chapter == CHAPTER_CULLING_PRELUDE) processCullingPrelude(s, level);
        else if (s.chapter == CHAPTER_CULLING_EPILOGUE) processCullingEpilogue(s, level);
        else if (s.chapter == CHAPTER_SHINJUKU_GOJO) processShinjukuGojo(s, level);
        else if (s.chapter == CHAPTER_SHINJUKU_SUKUNA) processShinjukuSukuna(s, level);
        else processPrologue(s, level);

        // Skipped when the step ended the story. cleanup has already removed the session and
        // cleared the saved tag, and saving now would write it back.
        if (SESSIONS.containsKey(s.player.m_20148_())) {
            saveSession(s);
        }
        } catch (Exception e) {
            RealisticJujutsuKaisen.LOGGER.error("剧情模式推进出错, 已回滚以避免卡死: {}", s.player, e);
            cleanup(s.player);
        }
    }

    // ===== 剧情开场 =====

    /** 开场失败时记录错误、清理会话并通知玩家。 */
    private static void rollbackStart(ServerPlayer player, StorySession session, Exception e) {
        // Same teardown as a normal end but without any done flag. The error goes to the log and
        // the player gets a chat notice.
        RealisticJujutsuKaisen.LOGGER.error("剧情模式启动失败, 已回滚以避免卡死: {}", player, e);
        cleanup(player);
        player.m_5661_(Component.m_237115_("message.rjjk.story_start_failed"), false);
    }

    // ─── 状态机阶段分两段：序章（1-7）/ 胎内之呪（101-106） ───

    private static void processPrologue(StorySession s, ServerLevel level) {
        // Each case tests its condition once per tick and moves the phase on only when it holds.
        // Phase 0 matches no case.
        switch (s.phase) {

                // ── Phase 1: 台词播完后生成咒灵 ──
            case PHASE_INTRO_LINES -> {
                // An empty queue means all four intro lines have been sent.
                if (s.lines.isEmpty()) {
                    spawnSpirits(s, level);
                    s.phase = PHASE_SPIRITS;
                }
            }

            // ── Phase 2: 等待所有咒灵死亡 → 给手指 + 生成二级咒灵 ──
            case PHASE_SPIRITS -> {
                // allDead counts null and dead entries as dead, so spirits that failed to spawn do
                // not block the story.
                if (allDead(s.spirits)) {
                    // The first finger is given once per player across all runs, guarded by its
                    // own persisted key.
                    giveFingerOnce(s.player, "rjjk_story_finger_1_given");
                    s.spirit2 = spawn(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_21.get(),
                            s.megumi.m_20185_(), s.megumi.m_20186_(), s.megumi.m_20189_() + 2.0);
                    // The new spirit aims at megumi only while megumi is alive.
                    if (s.spirit2 instanceof Mob m && s.megumi != null && s.megumi.m_6084_()) {
                        m.m_6710_(s.megumi);
                    }
                    s.phase = PHASE_GOJO_WAIT;
                }
            }

            // ── Phase 3: 等待伏黑惠濒死或咒灵死亡 → 五条悟登场 ──
            case PHASE_GOJO_WAIT -> {
                // Gojo arrives once megumi is below 40% health or gone, or once the grade-21
                // spirit is dead or missing.
                if (megumiLowHp(s) || isDead(s.spirit2)) {
                    spawnGojo(s, level);

                    // A possession still running is ended first, so enterPossession can start a
                    // fresh one after these lines.
                    if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) {
                        SukunaPossessionHandler.forceEndPossession(s.player);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("五条悟", "现在这是什么情况", COLOR_GOJO));
                    enqueue(s, colored("虎杖悠仁", "抱歉，那个东西被我吃掉了", 0xFFFFFF));
                    // Megumi is removed at once, while the lines around this call are still only
                    // queued and come out over the next ticks.
                    discardEntity(s.megumi);
                    enqueue(s, colored("五条悟", "你可以和宿傩互换？10s，10s后主动变回来。", COLOR_GOJO));
                    enqueue(s, colored("虎杖悠仁", "可是……", 0xFFFFFF));
                    enqueue(s, colored("五条悟", "没关系，我可是最强的", COLOR_GOJO));
                    s.phase = PHASE_GOJO_LINES;
                }
            }

            // ── Phase 4: 台词播完后宿傩附身 ──
            case PHASE_GOJO_LINES -> {
                if (s.lines.isEmpty()) {
                    // Possession begins only after gojo's lines have been shown; enterPossession
                    // stores the returned body in s.sukuna.
                    enterPossession(s, level);
                    s.phase = PHASE_POSSESS;
                }
            }

            // ── Phase 5: 等待宿傩死亡 ──
            case PHASE_POSSESS -> {
                // A null body counts as dead, so a possession that returned nothing moves the
                // chapter on straight away.
                if (isDead(s.sukuna)) {
                    if (s.megumi != null && s.megumi.m_6084_()) {
                        s.megumi.m_146870_();
                    }

                    // Awarded before the closing lines. The grant has its own once-only persisted
                    // flag.
                    grantGrade4Advancement(s.player);

                    resetLineTiming(s);
                    enqueue(s, colored("五条悟", "这次情况特殊，在搜寻宿傩手指的过程中少不了目睹凄惨的现场", COLOR_GOJO));
                    enqueue(s, colored("五条悟", "我不保证你也会变成那个样子，就当选个自己喜欢的地狱吧", COLOR_GOJO));
                    enqueue(s, colored("虎杖悠仁", "如果宿傩消失的话，被诅咒杀害的人也会减少吧，那个手指还在吗", 0xFFFFFF));
                    s.phase = PHASE_ACHIEVE_LINES;
                }
            }

            // ── Phase 6: 台词播完后给第二根手指 ──
            case PHASE_ACHIEVE_LINES -> {
                if (s.lines.isEmpty()) {
                    // The second finger has a separate key, so a replay of the prologue never
                    // hands out either finger again.
                    giveFingerOnce(s.player, "rjjk_story_finger_2_given");
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "等我夺取了这小子的身体，第一个杀的就是你", COLOR_SUKUNA));
                    enqueue(s, colored("五条悟", "能被宿傩盯上，真是倍感光荣", COLOR_GOJO));
                    enqueue(s, colored("虎杖悠仁", "恢复全部力量的宿傩，应该挺难对付的吧？你会输吗？", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "那跟老师你比起来谁更强？", 0xFFFFFF));
                    enqueue(s, colored("五条悟", "嗯——这个嘛。", COLOR_GOJO));
                    enqueue(s, colored("五条悟", "会赢的。", COLOR_GOJO));
                    s.phase = PHASE_FINGER_LINES;
                }
            }

            // ── Phase 7: 台词播完 → 结束 ──
            case PHASE_FINGER_LINES -> {
                if (s.lines.isEmpty()) {
                    // endStory restores mob spawning, removes the ring, sets the prologue done
                    // flag, sends the end title and calls cleanup.
                    endStory(s, level);
                }
            }
        }
    }

    private static void processFetalCurse(StorySession s, ServerLevel level) {
        // Phases 101 to 106 in order; the lines-empty checks let each batch of dialogue finish
        // before the next event.
        switch (s.phase) {

            // ── Phase 101: 台词播完后生成第一波 ──
            case C2_PHASE_INTRO_LINES -> {
                // Wave 1 spawns and its dialogue is queued in the same tick.
                if (s.lines.isEmpty()) {
                    spawnWave1(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "我要是死了，你也会死。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "不想死的话就帮我！宿傩！", 0xFFFFFF));
                    enqueue(s, colored("两面宿傩", "我拒绝，就算你死了我还有18份灵魂碎片。", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "最让我可气的是，我还不是这具肉体的支配者。", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "你想要换的话，我也可以换，到到时候我会先杀了伏黑惠。再杀钉崎。", COLOR_SUKUNA));
                    s.phase = C2_PHASE_WAVE1_LINES;
                }
            }

            // ── Phase 102: 台词播完后生成特级咒灵 01 ──
            case C2_PHASE_WAVE1_LINES -> {
                if (s.lines.isEmpty()) {
                    // The grade-01 spirit spawns six blocks ahead and targets megumi if megumi is
                    // alive.
                    spawnSpirit01(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "拜托你了，伏黑", 0xFFFFFF));
                    s.phase = C2_PHASE_SPIRIT01_LINES;
                }
            }

            // ── Phase 103: 清理队友 + 宿傩进入 + 发信息 ──
            case C2_PHASE_SPIRIT01_LINES -> {
                if (s.lines.isEmpty()) {
                    // 清理伏黑惠、钉崎和第一波
                    discardEntity(s.megumi);
                    discardEntity(s.nobara);
                    // All of wave 1 is removed whether alive or dead; discardEntity skips null and
                    // dead entries.
                    for (LivingEntity e : s.wave1) discardEntity(e);

                    // 宿傩进入虎杖身体
                    enterFetalCursePossession(s, level);

                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "你小子，真是越看越可憎呀。", COLOR_SUKUNA));
                    s.phase = C2_PHASE_POSSESS_LINES;
                }
            }

            // ── Phase 104: 等待台词播完 ──
            case C2_PHASE_POSSESS_LINES -> {
                if (s.lines.isEmpty()) {
                    // Pure wait, so the possession line is shown before the death check starts.
                    s.phase = C2_PHASE_WAIT_SPIRIT01_DEATH;
                }
            }

            // ── Phase 105: 等待 01 死亡 → 生成伏黑惠 + 发信息 ──
            case C2_PHASE_WAIT_SPIRIT01_DEATH -> {
                // Megumi spawns again and rejoins the team if the team still exists. A null team
                // name or missing team leaves megumi off the scoreboard, but friend_num still
                // matches the player.
                if (isDead(s.spirit01)) {
                    s.megumi = spawn(level, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2.0);
                    if (s.megumi != null && s.teamName != null) {
                        ServerScoreboard sb = level.m_6188_();
                        PlayerTeam team = sb.m_83489_(s.teamName);
                        if (team != null) sb.m_6546_(s.megumi.m_6302_(), team);
                    }
                    setFriendNum(s.megumi, s.friendNum);

                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "那小子不会回来了", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "我要宰了你，没有什么特别理由", COLOR_SUKUNA));
                    enqueue(s, colored("伏黑惠", "和那时立场交换了呢", 0xFFFFFF));
                    s.phase = C2_PHASE_FINAL_LINES;
                }
            }

            // ── Phase 106: 台词播完 → 结束 ──
            case C2_PHASE_FINAL_LINES -> {
                if (s.lines.isEmpty()) {
                    endFetalCurseStory(s, level);
                }
            }
        }
    }

    private static void processFish(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C3_PHASE_NANAMI_LINES -> {
                if (s.lines.isEmpty()) {
                    // Spirit 313 spawns two blocks from nanami and the two target each other, so
                    // nanami fights it while the player takes the next one.
                    s.spirit313 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_313.get(),
                            s.nanami.m_20185_(), s.nanami.m_20186_(), s.nanami.m_20189_() + 2);
                    if (s.spirit313 instanceof Mob sp && s.nanami instanceof Mob nm) {
                        sp.m_6710_(nm); nm.m_6710_(sp);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "这只我来对付，虎杖，你去收拾另外一只。", 0xFFFFFF));
                    s.phase = C3_PHASE_SPIRIT313_LINES;
                }
            }
            case C3_PHASE_SPIRIT313_LINES -> {
                if (s.lines.isEmpty()) {
                    // Spirit 318 spawns six blocks ahead and goes for the player.
                    s.spirit318 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_318.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.spirit318 instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = C3_PHASE_WAIT_SPIRITS;
                }
            }
            case C3_PHASE_WAIT_SPIRITS -> {
                // Both must be dead or missing; isDead treats null as dead.
                if (isDead(s.spirit313) && isDead(s.spirit318)) {
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "虎杖，你听我说，刚才和我们战斗的，是人类", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "不是你杀的，这一点可别误会了", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "这事也太恶趣味了吧……", 0xFFFFFF));
                    s.phase = C3_PHASE_AFTER_SPIRITS_LINES;
                }
            }
            case C3_PHASE_AFTER_SPIRITS_LINES -> {
                if (s.lines.isEmpty()) {
                    // Nanami leaves before junpei arrives.
                    discardEntity(s.nanami);
                    s.junpei = spawnRaw(level, JujutsucraftModEntities.YOSHINO_JUNPEI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    if (s.junpei instanceof Mob mob) mob.m_6710_(s.player);
                    // Both the player's and junpei's health are locked during the argument.
                    // Junpei's lock is lifted when mahito appears in the next phase.
                    LockHealthHandler.setLockHealth(s.player, true);
                    LockHealthHandler.setLockHealth(s.junpei, true);
                    resetLineTiming(s);
                    enqueue(s, colored("吉野顺平", "不分好坏，见人就救有什么意义", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "不要搞错生命的价值啊！！！", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "想要自己相信自己是正确的，没错吧？", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "我不知道顺平的动机，但你肯定是有自己的理由。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "可是那真的，这种话你在那个人面前说的出口吗！？", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "没有啊，不然的话，不然的话……", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "难道妈妈和我，都是被人心诅咒了吗！？", 0xFFFFFF));
                    enqueue(s, colored("吉野顺平", "我已经不知道，什么是正确，什么是错误了。", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "我绝对不会诅咒顺平，一起战斗吧", 0xFFFFFF));
                    s.phase = C3_PHASE_JUNPEI_LINES;
                }
            }
            case C3_PHASE_JUNPEI_LINES -> {
                if (s.lines.isEmpty()) {
                    s.mahito = spawnRaw(level, JujutsucraftModEntities.MAHITO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    // Mahito targets junpei, whose lock is lifted just below so the attack can
                    // land.
                    if (s.mahito instanceof Mob mob) mob.m_6710_(s.junpei);
                    LockHealthHandler.setLockHealth(s.junpei, false);
                    if (s.mahito != null) {
                        // Mahito gets the fixed-strength flag, a permanent hidden Strength effect
                        // at amplifier 13 (level 14) and max health 300, so the later 60% and 50%
                        // checks fall at 180 and 150.
                        s.mahito.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
                        s.mahito.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 13, false, false, true), null);
                        setHealthValue(s.mahito, 300);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "顺平你呀，是仅次于那些被你当成笨蛋的人都笨蛋喔，所以才会死", 0xFFFFFF));
                    s.phase = C3_PHASE_MAHITO_LINES;
                }
            }
            case C3_PHASE_MAHITO_LINES -> {
                if (s.lines.isEmpty()) {
                    // Spawned eight blocks ahead and aimed at the player. Mahito and this entity
                    // both get friend_num 1e9, the hostile side.
                    s.transfigured = spawnRaw(level, JujutsucraftsModEntities.TRANSFIGURED_HUMAN_JUNPEI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                    if (s.transfigured instanceof Mob mob) mob.m_6710_(s.player);
                    setFriendNum(s.mahito, HOSTILE_FRIEND_NUM);
                    setFriendNum(s.transfigured, HOSTILE_FRIEND_NUM);
                    resetLineTiming(s);
                    enqueue(s, colored("虎杖悠仁", "老子要宰了你", 0xFFFFFF));
                    enqueue(s, colored("真人", "是祓除才对吧，咒术师", 0xFFFFFF));
                    s.phase = C3_PHASE_TRANSFIG_LINES;
                }
            }
            case C3_PHASE_TRANSFIG_LINES -> {
                if (s.lines.isEmpty()) {
                    // waitTicks is zeroed on leaving, so the 100-tick wait in NANAMI2_WAIT starts
                    // fresh.
                    s.phase = C3_PHASE_NANAMI2_WAIT;
                    s.waitTicks = 0;
                }
            }
            case C3_PHASE_NANAMI2_WAIT -> {
                s.waitTicks++;
                // 100 ticks, five seconds, before nanami returns as an ally.
                if (s.waitTicks >= 100) {
                    s.nanami = spawnAlly(s, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "待会再说教，先报告情况。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "没能，救到他们俩……", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "始终只会考虑别人", 0xFFFFFF));
                    s.phase = C3_PHASE_NANAMI2_LINES;
                }
            }
            case C3_PHASE_NANAMI2_LINES -> {
                if (s.lines.isEmpty()) {
                    s.phase = C3_PHASE_WAIT_MAHITO_60;
                }
            }
            case C3_PHASE_WAIT_MAHITO_60 -> {
                // 真人血量剩60%
                if (hpBelow(s.mahito, 0.6f)) {
                    // hpBelow is also true when mahito is gone, so the step moves on even then.
                    // The domain effect (300 ticks) goes only to a living mahito, and only once
                    // thanks to mahitoDomainUsed.
                    if (!isDead(s.mahito) && !s.mahitoDomainUsed) {
                        s.mahitoDomainUsed = true;
                        s.mahito.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0, false, false), null);
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "我现在，只想感谢你", 0xFFFFFF));
                    s.phase = C3_PHASE_MAHITO_DOMAIN_LINES;
                }
            }
            case C3_PHASE_MAHITO_DOMAIN_LINES -> {
                if (s.lines.isEmpty()) {
                    s.phase = C3_PHASE_WAIT_MAHITO_50;
                }
            }
            case C3_PHASE_WAIT_MAHITO_50 -> {
                // 真人血量剩50%
                if (hpBelow(s.mahito, 0.5f)) {
                    // Mahito is removed, not killed, once below half health; the chapter ends
                    // after the parting line.
                    discardEntity(s.mahito);
                    resetLineTiming(s);
                    enqueue(s, colored("真人", "拜拜，我玩的很开心喔", 0xFFFFFF));
                    s.phase = C3_PHASE_FINAL_LINES;
                }
            }
            case C3_PHASE_FINAL_LINES -> {
                if (s.lines.isEmpty()) {
                    endFishStory(s, level);
                }
            }
        }
    }

    private static void processKyoto(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C4_PHASE_TODO_LINES -> {
                if (s.lines.isEmpty()) {
                    addAllyToTeam(s, level, s.todo);
                    if (s.todo instanceof Mob mob) mob.m_6710_(null);
                    spawnKyotoEnemies(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("东堂葵", "我说过了吧，敢碍我的事，就杀了你能，给我滚", 0xFFFFFF));
                    enqueue(s, colored("加茂宪纪", "不对吧，你说的指挥你的话，就格杀勿论吧", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "都一样，给我滚", 0xFFFFFF));
                    s.phase = C4_PHASE_ENEMY_LINES;
                }
            }
            case C4_PHASE_ENEMY_LINES -> {
                if (s.lines.isEmpty()) {
                    // The four enemies are removed after the lines rather than fought. The list is
                    // cleared so cleanup and saveSession skip them.
                    for (LivingEntity e : s.kyotoEnemies) discardEntity(e);
                    s.kyotoEnemies.clear();
                    resetLineTiming(s);
                    enqueue(s, colored("东堂葵", "虎杖，你那个有延迟的咒力，是你的坏习惯吧？", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "虎杖，听好了，我们是全心全力的存在于这个世界上的。", 0xFFFFFF));
                    enqueue(s, colored("东堂葵", "因为太过理所当然，以至于大家都忘了这件事。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "谢谢你东堂，我好像明白了。", 0xFFFFFF));
                    s.phase = C4_PHASE_TODO2_LINES;
                }
            }
            case C4_PHASE_TODO2_LINES -> {
                if (s.lines.isEmpty()) {
                    // Grade 2 is awarded here, before the kurourushi fight.
                    grantGrade2Advancement(s.player);
                    discardEntity(s.todo);
                    s.kurourushi = spawnRaw(level, JujutsucraftModEntities.KUMIYA_JUZO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.kurourushi instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = C4_PHASE_WAIT_KUROURUSHI;
                }
            }
            case C4_PHASE_WAIT_KUROURUSHI -> {
                if (isDead(s.kurourushi)) {
                    // The player is healed to full before hanami spawns.
                    s.player.m_21153_(s.player.m_21233_());
                    spawnHanamiAndAllies(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("花御", "我要拯救这个地球", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "你的伙伴里，有没有一个满脸缝合线的人形咒灵", 0xFFFFFF));
                    enqueue(s, colored("花御", "如果我说有呢", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁/东堂葵", "来吧，开始料理吧", 0xFFFFFF));
                    // Effect lasts 1200 ticks, one minute, at amplifier 9, with no particles.
                    s.player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), 1200, 9, false, false), null);
                    s.phase = C4_PHASE_HANAMI_LINES;
                }
            }
            case C4_PHASE_HANAMI_LINES -> {
                if (s.lines.isEmpty()) {
                    s.phase = C4_PHASE_WAIT_HANAMI30;
                }
            }
            case C4_PHASE_WAIT_HANAMI30 -> {
                // Below 30% health, gojo spawns ten blocks along +x from hanami and targets it.
                // With hanami null, hpBelow still passes, nothing spawns and the death check ends
                // the chapter on the next tick.
                if (hpBelow(s.hanami, 0.3f)) {
                    if (s.hanami != null) {
                        s.gojo = spawnRaw(level, JujutsucraftModEntities.GOJO_SATORU.get(),
                                s.hanami.m_20185_() + 10, s.hanami.m_20186_(), s.hanami.m_20189_());
                        if (s.gojo instanceof Mob mob) mob.m_6710_(s.hanami);
                    }
                    s.phase = C4_PHASE_WAIT_HANAMI_DEATH;
                }
            }
            case C4_PHASE_WAIT_HANAMI_DEATH -> {
                if (isDead(s.hanami)) {
                    endKyotoStory(s, level);
                }
            }
        }
    }

    private static void processBridge(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C5_PHASE_INTRO_LINES -> {
                // A 40-tick pause follows the intro lines before the first enemy.
                if (s.lines.isEmpty()) {
                    s.phase = C5_PHASE_WAIT_DELAY;
                    s.waitTicks = 0;
                }
            }
            case C5_PHASE_WAIT_DELAY -> {
                s.waitTicks++;
                if (s.waitTicks >= 40) {
                    // fushiguroShibuya leaves and kechizu spawns six blocks ahead, aimed at the
                    // player.
                    discardEntity(s.fushiguroShibuya);
                    s.kechizu = spawnRaw(level, JujutsucraftModEntities.KECHIZU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.kechizu instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = C5_PHASE_WAIT_KECHIZU;
                }
            }
            case C5_PHASE_WAIT_KECHIZU -> {
                if (isDead(s.kechizu)) {
                    // Eso appears only after kechizu is dead or missing.
                    s.eso = spawnRaw(level, JujutsucraftModEntities.ESO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                    if (s.eso instanceof Mob mob) mob.m_6710_(s.player);
                    s.phase = C5_PHASE_WAIT_ESO;
                }
            }
            case C5_PHASE_WAIT_ESO -> {
                if (isDead(s.eso)) {
                    // nobaraBridge leaves, a separate fushiguroBridge ally joins, and spirit01
                    // targets that ally.
                    discardEntity(s.nobaraBridge);
                    s.fushiguroBridge = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    s.spirit01 = spawnRaw(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                    if (s.spirit01 instanceof Mob mob && s.fushiguroBridge != null) mob.m_6710_(s.fushiguroBridge);
                    s.phase = C5_PHASE_WAIT_SPIRIT01;
                }
            }
            case C5_PHASE_WAIT_SPIRIT01 -> {
                if (isDead(s.spirit01)) {
                    endBridgeStory(s, level);
                }
            }
        }
    }

    // =========================
    // Shibuya story
    // =========================

    /** Advances the Shibuya story by one tick (phases 501 to 525). */
    private static void processShibuya(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C6_PHASE_CURSE22 -> {
                // Waits only for the intro lines; the fight check is in CURSE22_WAIT.
                if (s.lines.isEmpty()) s.phase = C6_PHASE_CURSE22_WAIT;
            }
            case C6_PHASE_CURSE22_WAIT -> {
                // waitTicks counts only once the curse is dead. It starts at 0 because the session
                // is new.
                if (isDead(s.curse22)) {
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.awasaka = spawnRaw(level, JujutsucraftModEntities.AWASAKA_JIRO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                        // Awasaka is persistent and aimed at the player. shibuyaMegumi spawns as
                        // an ally two blocks behind and attacks awasaka.
                        if (s.awasaka instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); }
                        s.shibuyaMegumi = spawnAlly(s, level,
                                JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                        if (s.shibuyaMegumi instanceof Mob m && s.awasaka != null) m.m_6710_(s.awasaka);
                        resetLineTiming(s);
                        enqueue(s, colored("粟坂二良", "现在的年轻人就不懂得什么叫尊老吗", 0xFFFFFF));
                        enqueue(s, colored("伏黑惠", "我们可没多少时间了", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "放心，用不了多少时间", 0xFFFFFF));
                        s.phase = C6_PHASE_AWASAKA;
                    }
                }
            }
            case C6_PHASE_AWASAKA -> {
                // waitTicks is zeroed so the next phase can tell its first tick after awasaka's
                // death.
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = C6_PHASE_AWASAKA_WAIT; }
            }
            case C6_PHASE_AWASAKA_WAIT -> {
                if (isDead(s.awasaka)) {
                    // waitTicks 0 marks the first tick after awasaka dies: megumi is removed and
                    // the player healed once, then the counter runs to 100.
                    if (s.waitTicks == 0) {
                        discardEntity(s.shibuyaMegumi);
                        s.player.m_21153_(s.player.m_21233_());
                    }
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.choso = spawnAlly(s, level, JujutsucraftModEntities.CHOSO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                        resetLineTiming(s);
                        enqueue(s, colored("胀相", "我有话想问你", 0xFFFFFF));
                        enqueue(s, colored("胀相", "我的弟弟们，临终有没有留下遗言？", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "弟弟？", 0xFFFFFF));
                        enqueue(s, colored("胀相", "就是被你杀害的那两个人", 0xFFFFFF));
                        enqueue(s, colored("虎杖悠仁", "并没有什么遗言，但是他哭了。", 0xFFFFFF));
                        s.phase = C6_PHASE_CHOSO_LINES;
                    }
                }
            }
            case C6_PHASE_CHOSO_LINES -> {
                if (s.lines.isEmpty()) {
                    // Choso turns hostile: he leaves the team, removeAllyFromTeam gives him
                    // friend_num 1e9, and he targets the player.
                    removeAllyFromTeam(s, level, s.choso);
                    if (s.choso instanceof Mob m) m.m_6710_(s.player);  // attack the player
                    s.chosoEnemy = true;
                    s.waitTicks = 0;
                    s.phase = C6_PHASE_CHOSO_ENEMY;
                }
            }
            case C6_PHASE_CHOSO_ENEMY -> {
                s.waitTicks++;
                // Choso comes round below 10% health, when gone, or after 600 ticks (30 seconds)
                // of fighting, whichever comes first.
                if (hpBelow(s.choso, 0.10f) || s.waitTicks >= 600) {
                    addAllyToTeam(s, level, s.choso);
                    if (s.choso instanceof Mob m) m.m_6710_(null); // untargeted
                    resetLineTiming(s);
                    enqueue(s, colored("胀相", "这是怎么回事……为什么你……", 0xFFFFFF));
                    s.waitTicks = 0;
                    s.phase = C6_PHASE_CHOSO_FRIEND;
                }
            }
            case C6_PHASE_CHOSO_FRIEND -> {
                if (s.lines.isEmpty()) {
                    // Same first-tick pattern: once the line has been shown, choso is removed and
                    // the player healed once; 100 ticks later the dagon fight starts.
                    if (s.waitTicks == 0) {
                        discardEntity(s.choso);
                        s.player.m_21153_(s.player.m_21233_());
                    }
                    s.waitTicks++;
                    if (s.waitTicks >= 100) {
                        s.naobito = spawnAlly(s, level, JujutsucraftModEntities.ZENIN_NAOBITO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                        s.nanami6 = spawnAlly(s, level, JujutsucraftModEntities.NANAMI_KENTO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                        s.maki = spawnAlly(s, level, JujutsucraftModEntities.ZENIN_MAKI.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4);
                        s.dagon = spawnRaw(level, JujutsucraftModEntities.DAGON.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                        if (s.dagon instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); } // attack the player

                        // Three allies are pointed at dagon. lockAlliesOn ignores a null ally or
                        // target.
                        lockAlliesOn(s, s.naobito, s.dagon);
                        lockAlliesOn(s, s.nanami6, s.dagon);
                        lockAlliesOn(s, s.maki, s.dagon);

                        resetLineTiming(s);
                        enqueue(s, colored("禅院直毘人", "咒灵，你知道动画的1s有多少帧吗？", 0xFFFFFF));
                        enqueue(s, colored("坨艮", "我叫坨艮", 0xFFFFFF));
                        enqueue(s, colored("禅院直毘人", "近年来的风潮，一味的注重提高分辨率和帧率，开口闭口4k,60FPS的", 0xFFFFFF));
                        enqueue(s, colored("坨艮", "我们都是有名字的！！", 0xFFFFFF));
                        enqueue(s, colored("禅院直毘人", "不觉得太不风雅了嘛！！？", 0xFFFFFF));
                        s.phase = C6_PHASE_DAGON_LINES;
                    }
                }
            }
            case C6_PHASE_DAGON_LINES -> {
                if (s.lines.isEmpty()) s.phase = C6_PHASE_DAGON_WAIT;
            }
            case C6_PHASE_DAGON_WAIT -> {
                // Each reinforcement has a once flag: megumi below 70% of dagon's health, toji
                // below 40%. hpBelow is true for a dead dagon, so both can fire in the tick dagon
                // dies.
                if (!s.dagonMegumiSpawned && hpBelow(s.dagon, 0.70f)) {
                    s.dagonMegumiSpawned = true;
                    s.shibuyaMegumi2 = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 2);
                    lockAlliesOn(s, s.shibuyaMegumi2, s.dagon);
                }
                if (!s.dagonTojiSpawned && hpBelow(s.dagon, 0.40f)) {
                    s.dagonTojiSpawned = true;
                    // Toji spawns two blocks from dagon, is made persistent and targets dagon.
                    s.tojiBug = spawnRaw(level, JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get(),
                            s.dagon.m_20185_(), s.dagon.m_20186_(), s.dagon.m_20189_() + 2);
                    if (s.tojiBug instanceof Mob m) { m.m_21530_(); m.m_6710_(s.dagon); }
                }
                // keep toji fighting dagon
                if (s.tojiBug instanceof Mob m && s.dagon != null && s.dagon.m_6084_() && m.m_5448_() != s.dagon) {
                    m.m_6710_(s.dagon);
                }
                // dagon dies -> clear the fighters and enter the sukuna cutscene
                if (isDead(s.dagon)) {
                    // The fighters are discarded, not killed, and the phase jumps to 525, which
                    // sets up the Sukuna scene.
                    discardEntity(s.tojiBug);
                    discardEntity(s.naobito);
                    discardEntity(s.shibuyaMegumi2);
                    discardEntity(s.maki);
                    discardEntity(s.nanami6);
                    s.waitTicks = 0;
                    s.phase = C6_PHASE_DAGON_SPAWN; // entry for sukuna cutscene
                }
            }
            case C6_PHASE_FINGER_WAIT -> {
                s.waitTicks++;
                // 40 ticks after the first finger, ten more are eaten and possession starts with
                // the argument 15.
                if (s.waitTicks >= 40) {
                    eatSukunaFingers(s.player, 10);
                    s.fingersGiven10 = true;
                    enterShibuyaPossession(s, level);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "头抬得太高了。", COLOR_SUKUNA));
                    s.phase = C6_PHASE_SUKUNA_1;
                }
            }
            case C6_PHASE_SUKUNA_1 -> {
                if (s.lines.isEmpty()) {
                    // Jogo takes 100 damage while it stands held by setNoMove.
                    if (s.jogo != null && s.jogo.m_6084_())
                        s.jogo.m_6469_(s.jogo.m_269291_().m_287172_(), 100f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "你觉得单膝跪地就够了吗？", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "稻穗越是丰满，头垂得越低。我看你的脑袋倒是蛮轻的。", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "女娃们，先从你们开始。你们有话想对我说吧？", COLOR_SUKUNA));
                    enqueue(s, colored("两面宿傩", "看在一根手指的份上，我就听你们讲讲。说吧。", COLOR_SUKUNA));
                    s.phase = C6_PHASE_SUKUNA_2;
                }
            }
            case C6_PHASE_SUKUNA_2 -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("菜菜子/美美子", "求你，解放夏油大人", 0xFFFFFF));
                    enqueue(s, colored("菜菜子/美美子", "我们知道另一根手指的藏身处，只要替我们杀掉他，我们就告诉您。", 0xFFFFFF));
                    s.phase = C6_PHASE_SUKUNA_3;
                }
            }
            case C6_PHASE_SUKUNA_3 -> {
                if (s.lines.isEmpty()) {
                    // 9999 damage removes mimiko; nanako follows 20 ticks after the next line.
                    if (s.mimiko != null && s.mimiko.m_6084_())
                        s.mimiko.m_6469_(s.mimiko.m_269291_().m_287172_(), 9999f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "不过是一两根手指，就想对我发号施令，令人不爽", COLOR_SUKUNA));
                    s.phase = C6_PHASE_SUKUNA_4;
                }
            }
            case C6_PHASE_SUKUNA_4 -> {
                // waitTicks is zeroed for the 20-tick pause in SUKUNA_5.
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = C6_PHASE_SUKUNA_5; }
            }
            case C6_PHASE_SUKUNA_5 -> {
                s.waitTicks++;
                if (s.waitTicks >= 20) {
                    if (s.nanako != null && s.nanako.m_6084_())
                        s.nanako.m_6469_(s.nanako.m_269291_().m_287172_(), 9999f);
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "轮到你了，咒灵。所为何事？", COLOR_SUKUNA));
                    s.phase = C6_PHASE_SUKUNA_6;
                }
            }
            case C6_PHASE_SUKUNA_6 -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("漏壶", "不为任何事，我们的目的是将您完全复活", 0xFFFFFF));
                    enqueue(s, colored("两面宿傩", "给你一个机会", COLOR_SUKUNA));
                    s.phase = C6_PHASE_JOGO_DEATH;
                }
            }
            case C6_PHASE_JOGO_DEATH -> {
                if (s.lines.isEmpty()) {
                    // This block runs every tick while the queue is empty until jogo dies. It
                    // unfreezes the player, turns jogo's AI back on, marks jogo hostile and points
                    // it again at sukuna's body, or at the player when no body is alive.
                    setPlayerNoMove(s.player, false);
                    if (s.jogo instanceof Mob j) j.m_21557_(false);
                    // Release Jogo and turn him on Sukuna's body, or on the player when no body is alive.
                    LivingEntity sukunaBody = (s.sukuna != null && s.sukuna.m_6084_()) ? s.sukuna : s.player;
                    setFriendNum(s.jogo, HOSTILE_FRIEND_NUM);
                    if (s.jogo instanceof Mob m) m.m_6710_(sukunaBody);
                }
                // Jogo's death is checked whether or not lines remain; the next step then waits
                // for the queue.
                if (isDead(s.jogo)) {
                    resetLineTiming(s);
                    enqueue(s, colored("两面宿傩", "骄傲吧，你很强", COLOR_SUKUNA));
                    s.waitTicks = 0;
                    s.phase = C6_PHASE_MAHORAGA_WAIT;
                }
            }
            case C6_PHASE_MAHORAGA_WAIT -> {
                if (s.lines.isEmpty()) {
                    s.waitTicks++;
                    // 100 ticks after the jogo line ends, shigemo and mahoraga spawn, both aimed
                    // at sukuna's body or at the player.
                    if (s.waitTicks >= 100) {
                        // Shigemo and Mahoraga both go after Sukuna's body (or the player when none is alive).
                        LivingEntity sukunaBody = (s.sukuna != null && s.sukuna.m_6084_()) ? s.sukuna : s.player;
                        s.shigemo = spawnRaw(level, JujutsucraftModEntities.SHIGEMO_HARUTA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                        if (s.shigemo instanceof Mob m) { m.m_21530_(); m.m_6710_(sukunaBody); }
                        s.mahoraga = spawnRaw(level, JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 8);
                        if (s.mahoraga instanceof Mob m) { m.m_21530_(); m.m_6710_(sukunaBody); }
                        // Enlarge Mahoraga through the size attribute.
                        if (s.mahoraga != null) {
                            AttributeInstance sizeAttr = s.mahoraga.m_21051_(JujutsucraftModAttributes.SIZE.get());
                            if (sizeAttr != null) {
                                // Adds 1.5 to mahoraga's size attribute through an ADDITION
                                // modifier with a fixed UUID. The entity was just spawned, so the
                                // modifier is not present yet.
                                sizeAttr.m_22125_(new AttributeModifier(UUID.fromString("8f2e1c50-4a0a-4f2c-9a7e-8c1b2d3e4f56"),
                                        "rjjk_shibuya_mahoraga_scale", 1.5D, AttributeModifier.Operation.ADDITION));
                            }
                        }
                        // Sukuna's body is pointed at mahoraga.
                        if (s.sukuna instanceof Mob m) m.m_6710_(s.mahoraga);
                        resetLineTiming(s);
                        enqueue(s, colored("两面宿傩", "让我来尝尝，你的滋味吧。", COLOR_SUKUNA));
                        s.phase = C6_PHASE_MAHORAGA_DEATH;
                    }
                }
            }
            case C6_PHASE_MAHORAGA_DEATH -> {
                if (isDead(s.mahoraga)) {
                    // Once Mahoraga is dead: clear the Sukuna and domain effects and end the possession.
                    if (!s.sukunaDomainCleared) {
                        // Runs once: removes the player's Sukuna and domain effects. Possession is
                        // then ended and shigemo removed in the same tick.
                        s.sukunaDomainCleared = true;
                        s.player.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
                        s.player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                    }
                    if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) {
                        SukunaPossessionHandler.forceEndPossession(s.player);
                    }
                    discardEntity(s.shigemo);
                    s.waitTicks = 0;
                    s.phase = C6_PHASE_NANAMI_WAIT;
                }
            }
            case C6_PHASE_NANAMI_WAIT -> {
                s.waitTicks++;
                // 200 ticks, ten seconds, of quiet before nanamiFarewell appears.
                if (s.waitTicks >= 200) {
                    s.nanamiFarewell = spawnRaw(level, ModEntities.NANAMI_FAREWELL.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    if (s.nanamiFarewell != null) s.nanamiFarewell.m_21153_(1.0f); // left at 1 health

                    // Mahito spawns two blocks from nanamiFarewell along z, or from the player
                    // when nanamiFarewell failed to spawn.
                    double nx = s.nanamiFarewell != null ? s.nanamiFarewell.m_20185_() : s.player.m_20185_();
                    double nz = s.nanamiFarewell != null ? s.nanamiFarewell.m_20189_() : s.player.m_20189_();
                    s.mahito6 = spawnRaw(level, JujutsucraftModEntities.MAHITO.get(),
                            nx, s.player.m_20186_(), nz + 2);
                    // Mahito6 targets nanamiFarewell, or the player if that is null.
                    if (s.mahito6 instanceof Mob m) { m.m_21530_(); m.m_6710_(s.nanamiFarewell != null ? s.nanamiFarewell : s.player); }
                    // Mark Mahito as fixed-strength for story mode.
                    if (s.mahito6 != null) {
                        s.mahito6.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
                        // Permanent hidden Strength effect, amplifier 15.
                        s.mahito6.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 15, false, false, true), null);
                    }
                    // Grade 1 is awarded here; endShibuyaStory calls the grant again, which does
                    // nothing the second time because of the persisted flag.
                    grantGrade1Advancement(s.player);
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "马来西亚...对...马来西亚...关丹就很不错", 0xFFFFFF));
                    enqueue(s, colored("七海建人", "原来你也在啊", 0xFFFFFF));
                    s.phase = C6_PHASE_NANAMI_LINES;
                }
            }
            case C6_PHASE_NANAMI_LINES -> {
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("七海建人", "虎杖，后面就拜托你了。", 0xFFFFFF));
                    enqueue(s, colored("虎杖悠仁", "你到底想干什么！！真人！！", 0xFFFFFF));
                    enqueue(s, colored("真人", "用不着喊那么大声。我听得见！！虎杖悠仁！！", 0xFFFFFF));
                    s.phase = C6_PHASE_MAHITO;
                }
            }
            case C6_PHASE_MAHITO -> {
                if (s.lines.isEmpty()) s.phase = C6_PHASE_TODO_WAIT;
            }
            case C6_PHASE_TODO_WAIT -> {
                if (!s.mahitoTodoSpawned && hpBelow(s.mahito6, 0.80f)) {
                    s.mahitoTodoSpawned = true;
                    s.todo6 = spawnAlly(s, level, JujutsucraftModEntities.TODO_AOI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2);
                    lockAlliesOn(s, s.todo6, s.mahito6);
                }
                if (isDead(s.mahito6)) {
                    endShibuyaStory(s, level);
                }
            }
            case C6_PHASE_DAGON_SPAWN -> {
                s.waitTicks++;
                if (s.waitTicks >= 60) {
                    // Look vector projected onto the horizontal plane and normalized. Looking
                    // along +x gives dx 1, dz 0; looking straight down leaves a length under 0.001
                    // and falls back to +z.
                    Vec3 look = s.player.m_20154_();
                    // horizontal forward, normalized; fall back to +Z if looking straight up/down.
                    double dx = look.f_82479_, dz = look.f_82481_;
                    double len = Math.sqrt(dx * dx + dz * dz);
                    if (len < 1e-3) { dx = 0; dz = 1; } else { dx /= len; dz /= len; }
                    double px = s.player.m_20185_(), py = s.player.m_20186_(), pz = s.player.m_20189_();

                    // Jogo spawns 6 blocks in front of the player.
                    s.jogo = spawnRaw(level, JujutsucraftModEntities.JOGO.get(), px + dx * 6, py, pz + dz * 6);
                    // Jogo gets the session friend_num here, so it is not on the hostile 1e9 side
                    // until JOGO_DEATH.
                    if (s.jogo instanceof Mob m) {
                        m.m_21530_();
                        setFriendNum(s.jogo, s.friendNum);   // share the session's friend number
                        setNoMove(s.jogo);                    // held in place until phase 517
                    }

                    // Mimiko and Nanako stand 4 blocks ahead, 2 blocks to either side.
                    double ppx = -dz, ppz = dx; // perpendicular of (dx,dz)
                    // Facing +z (dx 0, dz 1) the perpendicular is (-1, 0), so mimiko lands at (px
                    // - 2, pz + 4) and nanako at (px + 2, pz + 4). spawnRaw may still clamp either
                    // into the ring.
                    s.mimiko = spawnAlly(s, level, JujutsucraftModEntities.MIMIKO.get(),
                            px + dx * 4 + ppx * 2, py, pz + dz * 4 + ppz * 2);
                    s.nanako = spawnAlly(s, level, JujutsucraftModEntities.NANAKO.get(),
                            px + dx * 4 - ppx * 2, py, pz + dz * 4 - ppz * 2);
                    setNoMove(s.mimiko); setNoMove(s.nanako);
                    // Freezes the player's movement; JOGO_DEATH lifts the freeze.
                    setPlayerNoMove(s.player, true);

                    // +1 Sukuna finger
                    eatSukunaFingers(s.player, 1);
                    s.fingersGiven1 = true;

                    s.waitTicks = 0;
                    s.phase = C6_PHASE_FINGER_WAIT;
                }
            }
            default -> {}
        }
    }

    /**
     * friend_num for culling-prelude enemies; the same value as HOSTILE_FRIEND_NUM.
     */
    private static final double C7_ENEMY_FRIEND_NUM = 1_000_000_000.0;

    private static void processCullingPrelude(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C7_PHASE_OPEN -> {
                // Each return waits for the queue. The first entry has none, so Mai appears on the
                // first tick.
                if (!s.lines.isEmpty()) return;
                s.c7Mai = spawnAlly(s, level, JujutsucraftsModEntities.ZENIN_MAI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                // The custom name is a fixed display string.
                if (s.c7Mai != null) s.c7Mai.m_6593_(Component.m_237113_("禅院真依"));
                resetLineTiming(s);
                enqueue(s, colored("禅院真依", "我在很久之前就弄清楚了，为什么双胞胎会被视为不幸。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "你就是我。我就是你。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "如果我不想变强，哪怕你拼命锻炼也没用。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "我把这个留给你，答应我一件事，把一切都毁掉。", 0xFFFFFF));
                enqueue(s, colored("禅院真依", "记住，是一切哦。", 0xFFFFFF));
                s.phase = C7_PHASE_MAI;
            }
            case C7_PHASE_MAI -> {
                if (!s.lines.isEmpty()) return;
                // Mai leaves and the katana is given, together with the special-grade advancement
                // inside giveSoulReleaseBladeOnce.
                discardEntity(s.c7Mai);
                giveSoulReleaseBladeOnce(s.player);
                LivingEntity ogi = spawnRaw(level, JujutsucraftModEntities.ZENIN_OGI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                setFriendNum(ogi, C7_ENEMY_FRIEND_NUM);
                setC7FollowRange(ogi);
                if (ogi instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                s.c7Enemies.add(ogi);
                resetLineTiming(s);
                enqueue(s, colored("禅院扇", "没关系！！那这一次我就亲自动手！连你的骨髓都烧成灰烬！！！", 0xFF5555));
                enqueue(s, colored("禅院扇", "来呀！！！你这废物！！！", 0xFF5555));
                s.phase = C7_PHASE_OGI;
            }
            case C7_PHASE_OGI -> {
                // Needs ogi dead and the lines finished.
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                s.c7Enemies.clear();
                // Fifty kukuru in ten columns: x offset (i % 10) * 2.5 - 11.25 gives -11.25 for i
                // = 0 and +11.25 for i = 9, repeating every ten, so five share each spot at z + 8.
                for (int i = 0; i < 50; i++) {
                    double sx = (i % 10) * 2.5 - 11.25;
                    LivingEntity k = spawnRaw(level, JujutsucraftModEntities.KUKURU.get(),
                            s.player.m_20185_() + sx, s.player.m_20186_(), s.player.m_20189_() + 8);
                    setFriendNum(k, C7_ENEMY_FRIEND_NUM);
                    setC7FollowRange(k);
                    if (k instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                    s.c7Enemies.add(k);
                }
                s.phase = C7_PHASE_KUKURU; s.waitTicks = 0;
            }
            case C7_PHASE_KUKURU -> {
                s.waitTicks++;
                // After 100 ticks the four named enemies join. The kukuru stay, and the once flag
                // stops a second spawn.
                if (s.waitTicks >= 100 && !s.c7NamedSpawned) {
                    s.c7NamedSpawned = true;
                    spawnC7NamedZenin(s, level, "禅院信朗", JujutsucraftModEntities.ZENIN_NOBUAKI.get());
                    spawnC7NamedZenin(s, level, "禅院长寿郎", JujutsucraftModEntities.ZENIN_CHOJURO.get());
                    spawnC7NamedZenin(s, level, "禅院兰太", JujutsucraftModEntities.ZENIN_RANTA.get());
                    spawnC7NamedZenin(s, level, "禅院甚一", JujutsucraftModEntities.ZENIN_JINICHI.get());
                    resetLineTiming(s);
                    // The player's display name is put into the line.
                    enqueue(s, colored("禅院兰太", "现在！！就在这里！！！杀了【" + s.player.m_7755_().getString() + "】！！", 0xFFAA55));
                    s.phase = C7_PHASE_NAMED_FOUR;
                }
            }
            case C7_PHASE_NAMED_FOUR -> {
                // Moves on when all four named enemies are dead, then removes any kukuru still
                // alive.
                if (!allDead(s.c7Named) || !s.lines.isEmpty()) return;
                s.c7Named.clear();
                for (var e : s.c7Enemies) { discardEntity(e); }
                s.c7Enemies.clear();
                LivingEntity naoya = spawnRaw(level, JujutsucraftModEntities.ZENIN_NAOYA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
                setFriendNum(naoya, C7_ENEMY_FRIEND_NUM);
                setC7FollowRange(naoya);
                if (naoya instanceof Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
                if (naoya != null) {
                    // Naoya gets two vanilla effects for 20000 ticks at amplifier 9, with no
                    // particles.
                    naoya.m_147215_(new MobEffectInstance(MobEffects.f_19598_, 20000, 9, false, false, true), null);
                    naoya.m_147215_(new MobEffectInstance(MobEffects.f_19596_, 20000, 9, false, false, true), null);
                }
                s.c7Enemies.add(naoya);
                resetLineTiming(s);
                enqueue(s, colored("禅院直哉", "真是无情啊，你这人还有心吗？", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "你不是他，不是甚尔！！", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "杂鱼的原罪就是他们不懂得什么是真正的强大。", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "没人能理解甚尔。大概，除了悟之外吧。", 0xFFAA55));
                enqueue(s, colored("禅院直哉", "能够和他们站在同等高度的人。是我！！！", 0xFFAA55));
                s.phase = C7_PHASE_NAOYA;
            }
            case C7_PHASE_NAOYA -> {
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                // waitTicks is reset for the 200-tick delay before hakari.
                s.c7Enemies.clear(); s.phase = C7_PHASE_KINJI_DELAY; s.waitTicks = 0;
            }
            case C7_PHASE_KINJI_DELAY -> {
                s.waitTicks++;
                if (s.waitTicks >= 200) {
                    s.c7Hakari = spawnAlly(s, level, JujutsucraftModEntities.HAKARI_KINJI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    if (s.c7Hakari != null) s.c7Hakari.m_6593_(Component.m_237113_("称金次"));
                    resetLineTiming(s);
                    enqueue(s, colored("称金次", "我热爱「激情」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "「激情」就是「赌博」，「赌博」就是「人生」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "然后，「爱」就是「支配」。我将来要通过赌拳比赛支配这个国家的「激情」。", 0xFFDD88));
                    enqueue(s, colored("称金次", "你愿不愿意试着跟随我的激情疯狂一把？", 0xFFDD88));
                    enqueue(s, colored("称金次", "喝点什么吗？", 0xFFDD88));
                    enqueue(s, colored("虎杖悠仁", "除了酒都行。", 0xFFFFFF));
                    enqueue(s, colored("称金次", "你酒量不好？五条悟的酒量也不好。", 0xFFDD88));
                    enqueue(s, colored("虎杖悠仁", "不是酒量的问题，我还是未成年。五条悟是谁？", 0xFFFFFF));
                    s.phase = C7_PHASE_KINJI_FRIEND;
                }
            }
            case C7_PHASE_KINJI_FRIEND -> {
                if (!s.lines.isEmpty()) return;
                // Hakari leaves the team and targets the player after the bar talk.
                if (s.c7Hakari != null) { removeAllyFromTeam(s, level, s.c7Hakari); if (s.c7Hakari instanceof Mob mob) mob.m_6710_(s.player); }
                resetLineTiming(s);
                enqueue(s, colored("称金次", "这世上怎么会有术式不知道五条悟，你是高专派来的吧。", 0xFF5555));
                s.phase = C7_PHASE_KINJI_HOSTILE;
            }
            case C7_PHASE_KINJI_HOSTILE -> {
                // Moves on once the lines are done and hakari is below 20% health or dead.
                if (!s.lines.isEmpty() || s.c7Hakari == null || !hpBelow(s.c7Hakari, 0.2f)) return;
                // A dead hakari is not put back on the team; the three allies spawn either way.
                if (s.c7Hakari.m_6084_()) {
                    if (s.c7Hakari instanceof Mob mob) mob.m_6710_(null);
                    addAllyToTeam(s, level, s.c7Hakari);
                }
                s.c7Megumi = spawnAlly(s, level, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                s.c7Panda = spawnAlly(s, level, JujutsucraftModEntities.PANDA_NORMAL.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                s.c7Kirara = spawnAlly(s, level, JujutsucraftModEntities.HOSHI_KIRARA.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                resetLineTiming(s);
                enqueue(s, colored("称金次", "……你们，过来吧，做个交易。", 0xFFDD88));
                enqueue(s, colored("伏黑惠", "咦？解决了……他认可我们了？", 0xFFFFFF));
                enqueue(s, colored("星绮罗罗", "虽然很讨厌高层的那些家伙，但是其实在高专也乐于助人的阿金他。", 0xFFFFFF));
                enqueue(s, colored("星绮罗罗", "才是最充满激情的那一个。", 0xFFFFFF));
                s.phase = C7_PHASE_KINJI_ALLIES;
            }
            case C7_PHASE_KINJI_ALLIES -> {
                if (!s.lines.isEmpty()) return;
                // All four are discarded and their references cleared, so saving and cleanup skip
                // them.
                discardEntity(s.c7Hakari); discardEntity(s.c7Megumi);
                discardEntity(s.c7Panda); discardEntity(s.c7Kirara);
                s.c7Hakari = null; s.c7Megumi = null; s.c7Panda = null; s.c7Kirara = null;
                s.waitTicks = 0;
                s.phase = C7_PHASE_HABA;
            }
            case C7_PHASE_HABA -> {
                s.waitTicks++;
                // After 100 ticks the two round enemies spawn into c7Enemies.
                if (s.waitTicks >= 100) {
                    spawnRoundEnemy(s, level, JujutsucraftModEntities.HABA.get());
                    spawnRoundEnemy(s, level, JujutsucraftModEntities.HANYU.get());
                    resetLineTiming(s);
                    s.phase = C7_PHASE_HIGURUMA_FRIEND;
                }
            }
            case C7_PHASE_HIGURUMA_FRIEND -> {
                // Both round enemies must be dead or missing.
                if (!allDead(s.c7Enemies) || !s.lines.isEmpty()) return;
                s.c7Enemies.clear();
                s.c7Higuruma = spawnAlly(s, level, JujutsucraftModEntities.HIGURUMA_HIROMI.get(),
                        s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                if (s.c7Higuruma != null) s.c7Higuruma.m_6593_(Component.m_237113_("日车宽见"));
                resetLineTiming(s);
                enqueue(s, colored("日车宽见", "你是谁？在那里干什么？", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "这话应该我问你吧。", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "你就是日车吧，我想和你聊聊。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "等一下，慢着、慢着！！我是律师。想跟我聊天需要收每30分钟5000日元的咨询费。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "开玩笑啦，我只是想试着扮演一下讨人厌的无良律师而已。", 0xFFFFFF));
                enqueue(s, colored("虎杖悠仁", "我就开门见山的说，我们想让死灭回游结束，因此希望你能把你的100分让给我们。", 0xFFFFFF));
                enqueue(s, colored("日车宽见", "我拒绝，法律有时候是无力的。", 0xFFFFFF));
                s.phase = C7_PHASE_HIGURUMA_DOMAIN;
            }
            case C7_PHASE_HIGURUMA_DOMAIN -> {
                if (!s.lines.isEmpty()) return;
                if (s.c7Higuruma != null) {
                    // Higuruma turns hostile and gets the domain effect for 300 ticks.
                    removeAllyFromTeam(s, level, s.c7Higuruma);
                    if (s.c7Higuruma instanceof Mob mob) mob.m_6710_(s.player);
                    s.c7Higuruma.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 300, 0, false, false, true), null);
                }
                resetLineTiming(s);
                enqueue(s, colored("日车宽见", "你也一样……虎杖！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "这世上所有人！！都是弱小且丑陋的！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "你再怎么期望遇到高洁的灵魂。", 0xFF5555));
                enqueue(s, colored("日车宽见", "那都是白费功夫！眼前的黑暗！就只是黑暗！！", 0xFF5555));
                enqueue(s, colored("日车宽见", "即使你点亮了一盏灯！！也只会发现那令人眩晕的虚无正在扩散！！", 0xFF5555));
                s.phase = C7_PHASE_END_WAIT;
            }
            case C7_PHASE_END_WAIT -> {
                // The chapter ends when higuruma is dead and the last lines have been sent.
                if (isDead(s.c7Higuruma) && s.lines.isEmpty()) {
                    endCullingPreludeStory(s, level);
                }
            }
        }
    }

    /**
     * Spawns six blocks ahead as a persistent hostile aimed at the player, with follow range 60,
     * and adds it to c7Enemies. A null spawn is added too, which allDead treats as dead.
     */
    private static LivingEntity spawnRoundEnemy(StorySession s, ServerLevel level, EntityType<?> t) {
        LivingEntity e = spawnRaw(level, t, s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
        if (e != null) setFriendNum(e, C7_ENEMY_FRIEND_NUM);
        if (e instanceof net.minecraft.world.entity.Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
        if (e != null) { AttributeInstance f = e.m_21051_(Attributes.f_22277_); if (f != null) f.m_22100_(C7_AGGRO_DISTANCE); }
        s.c7Enemies.add(e);
        return e;
    }

    /**
     * Same as spawnRoundEnemy plus a display name, tracked in c7Named.
     */
    private static void spawnC7NamedZenin(StorySession s, ServerLevel level, String name, EntityType<?> t) {
        LivingEntity e = spawnRaw(level, t, s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
        if (e != null) {
            setFriendNum(e, C7_ENEMY_FRIEND_NUM);
            e.m_6593_(Component.m_237113_(name));
            AttributeInstance f = e.m_21051_(Attributes.f_22277_);
            if (f != null) f.m_22100_(C7_AGGRO_DISTANCE);
        }
        if (e instanceof net.minecraft.world.entity.Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
        s.c7Named.add(e);
    }

    /**
     * Sets a non-null entity's follow range to 60.
     */
    private static void setC7FollowRange(LivingEntity e) {
        if (e == null) return;
        AttributeInstance f = e.m_21051_(Attributes.f_22277_);
        if (f != null) f.m_22100_(C7_AGGRO_DISTANCE);
    }

    /**
     * The special-grade advancement is tried on every call under its own flag. The katana is given
     * once per player through its persisted key and dropped if the inventory is full.
     */
    private static void giveSoulReleaseBladeOnce(ServerPlayer player) {
        grantSpecialGradeAdvancement(player);
        if (getPersisted(player, "rjjk_c7_soul_release_blade_given")) return;

        ItemStack stack = new ItemStack(JujutsucraftModItems.SPLIT_SOUL_KATANA.get());
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);

        putPersisted(player, "rjjk_c7_soul_release_blade_given", true);
        player.m_5661_(Component.m_237115_("message.rjjk.c7_soul_blade_grant"), false);
    }

    /**
     * Unlocks health, restores mob spawning, removes the ring, marks chapter 7 done, sends the end
     * title, then cleanup.
     */
    private static void endCullingPreludeStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter7_done", true);
        sendTitle(s.player, "-死灭回游前篇-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    /**
     * Once-only: the persisted flag is checked and set first, then the criterion is awarded if the
     * server and the advancement exist.
     */
    private static void grantSpecialGradeAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_special_grade_sorcerer_done")) return;
        putPersisted(player, "rjjk_special_grade_sorcerer_done", true);

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        Advancement adv = server.m_129889_().m_136041_(SPECIAL_GRADE_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_special_0");
    }

    private static void startCullingEpilogue(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return; // 只在服务端
        // 防止重复启动
        if (isStoryActive(player)) return;

        // Same setup as the prelude. The narration is queued in the first tick of C8_PHASE_INTRO,
        // which finds the queue empty.
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        StorySession s = new StorySession(player);
        s.chapter = CHAPTER_CULLING_EPILOGUE;
        SESSIONS.put(player.m_20148_(), s);
        try {
            ServerLevel level = player.m_284548_();
            sendTitle(player, "-死灭回游后篇-", TITLE_TICKS);
            clearOtherLiving(level, player);
            s.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
            level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());
            s.anchor = player.m_20183_();
            buildBarrier(level, s);
            initFaction(s, level);
            LockHealthHandler.setLockHealth(player, true);
            resetLineTiming(s);
            s.phase = C8_PHASE_INTRO;
        } catch (Exception ex) {
            rollbackStart(player, s, ex);
        }
    }

    private static void processCullingEpilogue(StorySession s, ServerLevel level) {
        switch (s.phase) {
            // Each case advances when its condition holds; break ends the tick's work for the
            // chapter.
            case C8_PHASE_INTRO:
                if (s.lines.isEmpty()) {
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u4ed9\u53f0\u7ed3\u754c\u5185\u7684\u6218\u51b5\u81ea\u5c55\u5f00\u4f0a\u59cb\uff0c\u6fc0\u70c8\u7a0b\u5ea6\u5c31\u8fdc\u8fdc\u51cc\u9a7e\u4e8e\u4e1c\u4eac\u7ed3\u754c\u4e4b\u4e0a\uff0c\u60e8\u70c8\u65e0\u6bd4", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u675c\u9c81\u592b\u00b7\u62c9\u514b\u8fbe\u74e6\u62c9  \u6301\u6709\u5f97\u520691\u5206", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u7b2c\u4e8c\u6b21\u53d7\u8089\u3002\u66fe\u4e8e\u502d\u56fd\u5927\u4e71\u65f6\u521b\u4e0b\u5355\u67aa\u5339\u9a6c\u9547\u538b\u6574\u4e2a\u5217\u5c9b\u58ee\u4e3e\u7684\u5bbf\u8001\u3002", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u62e5\u6709\u81ea\u7acb\u578b\u7684\u4e24\u79cd\u5f0f\u795e\uff0c\u53ef\u5c06\u5f0f\u795e\u7684\u884c\u52a8\u8f68\u8ff9\u53d8\u4e3a\u81ea\u8eab\u9886\u57df\u3002", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u77f3\u6d41\u9f99  \u6301\u6709\u5f97\u520677\u5206", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u5492\u529b\u8f93\u51fa\u582a\u79f0\u6cf3\u8005\u7b2c\u4e00\u7684\u5927\u70ae", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u4e4c\u9e6d\u4ea8\u5b50  \u6301\u6709\u5f97\u520670\u5206", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u5143\u85e4\u6c0f\u76f4\u5c5e\u6697\u6740\u90e8\u961f\u65e5\u6708\u661f\u8fdb\u961f\u961f\u957f\uff0c\u62e5\u6709\u53ef\u4ee5\u64cd\u7eb5\u300c\u5929\u7a7a\u300d\u7684\u672f\u5f0f", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u9ed1\u6c90\u6b7b  \u6301\u6709\u5f97\u520654\u5206", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u7f82\u7d22\u89e3\u9664\u4e86\u5492\u7075\u64cd\u672f\u5bf9\u5176\u652f\u914d\u7684\u87d1\u8782\u5492\u7075\u3002\u7b49\u7ea7\u662f\u7279\u7ea7\uff0c\u76ee\u524d\u5904\u4e8e\u4f11\u7720\u4e2d\uff0c\u76f4\u81f3\u5bfc\u5165\u6761\u4ef6\u6d88\u5931\u3002", COLOR_NARRATOR));
                    s.waitTicks = 0;
                    s.phase = C8_PHASE_DHRUV_DELAY;
                }
                break;
            case C8_PHASE_DHRUV_DELAY:
                s.waitTicks++;
                // waitTicks counts from the end of the intro step, so both conditions are needed:
                // all narration sent and at least 100 ticks passed.
                if (s.lines.isEmpty() && s.waitTicks >= 100) {
                    s.c8Dhruv = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.DHRUV_LAKDAWALLA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 10, "\u675c\u9c81\u592b\u00b7\u62c9\u514b\u8fbe\u74e6\u62c9");
                    if (s.c8Dhruv != null) {
                        // Dhruv gets the domain effect for 200 ticks.
                        s.c8Dhruv.m_147215_(new MobEffectInstance(
                                JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                                200, 0, false, false, true), null);
                    }
                    s.phase = C8_PHASE_DHRUV;
                }
                break;
            case C8_PHASE_DHRUV:
                // Each handled field is nulled so later saves and cleanup skip it.
                if (isDead(s.c8Dhruv)) {
                    s.c8Dhruv = null;
                    s.c8Kuro = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u9ed1\u6c90\u6b7b");
                    resetLineTiming(s);
                    enqueue(s, colored("\u9ed1\u6c90\u6b7b", "\u4e3a\u4ec0\u4e48  \u8981\u6765  \u5e72\u6270", 0x88BB88));
                    enqueue(s, colored("\u9ed1\u6c90\u6b7b", "\u6211  \u559c\u6b22  \u94c1\u7684\u5473\u9053", 0x88BB88));
                    s.phase = C8_PHASE_KURO;
                }
                break;
            case C8_PHASE_KURO:
                if (isDead(s.c8Kuro) && s.lines.isEmpty()) {
                    s.c8Kuro = null;
                    s.c8Uro = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.URO_TAKAKO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u4e4c\u9e6d\u4ea8\u5b50");
                    s.c8Ryu = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.ISHIGORI_RYU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4, "\u77f3\u6d41\u9f99");
                    // spawnC8Hostile set 1e9; these lines give the contestants their own numbers.
                    if (s.c8Uro != null) setFriendNum(s.c8Uro, URO_CONTESTANT_FRIEND);
                    if (s.c8Ryu != null) setFriendNum(s.c8Ryu, RYU_CONTESTANT_FRIEND);
                    // Set right away, and again every tick during URORYU.
                    forceC8ContestantsMutual(s);
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e4c\u9e6d\u4ea8\u5b50", "\u6211\u7684\u672f\u58eb\u80fd\u6293\u4f4f\u5929\u7a7a\u7684\u5e73\u9762", 0x88BB88));
                    enqueue(s, colored("\u4e59\u9aa8\u5fe7\u592a", "\u4f60\u6ca1\u6709\u670b\u53cb\u6216\u8005\u604b\u4eba\u5417\uff0c\u4e3a\u4ec0\u4e48\u4f60\u80fd\u4e3a\u4e86\u4e00\u5df1\u79c1\u6b32\u5c31\u90a3\u4e48\u62fc\uff1f", COLOR_YUTA));
                    enqueue(s, colored("\u4e4c\u9e6d\u4ea8\u5b50", "\u4f60  \u662f\u85e4\u539f\u7684\u540e\u4eba\uff01\uff1f\u4f60\u8fd9\u6837\u7684\u4e16\u5bb6\u5b50\u5f1f\u53c8\u61c2\u5f97\u4ec0\u4e48\uff01\uff1f", 0x88BB88));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u770b\u4f60\u4eec\u6253\u60c5\u9a82\u4fcf\uff0c\u770b\u5230\u6211\u90fd\u997f\u4e86", COLOR_RYU));
                    enqueue(s, colored("\u4e59\u9aa8\u5fe7\u592a", "\u4f60\u80fd\u6253\u7684\u4f4e\u8c03\u70b9\u5417", COLOR_YUTA));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u90a3\u6837\uff0c\u4f60\u80fd\u5c3d\u5174\u5417\uff1f\u4e59\u9aa8", COLOR_RYU));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u6211\u7684\u4eba\u751f\uff0c\u6ca1\u6709\u751c\u70b9\u3002\u95ee\u6211\u6709\u4f55\u4e0d\u6ee1\uff01\uff1f", COLOR_RYU));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u56e0\u4e3a\u6ca1\u88ab\u6ee1\u8db3\uff0c\u6240\u4ee5\u624d\u4e0d\u6ee1\u554a\uff01\uff01", COLOR_RYU));
                    s.phase = C8_PHASE_URORYU;
                }
                break;
            case C8_PHASE_URORYU:
                // Applied each tick while both are alive.
                forceC8ContestantsMutual(s);
                // Both contestants must be dead and the lines finished.
                if (isDead(s.c8Uro) && isDead(s.c8Ryu) && s.lines.isEmpty()) {
                    s.c8Uro = null; s.c8Ryu = null;
                    s.waitTicks = 0;
                    s.phase = C8_PHASE_URORYU_WAIT;
                }
                break;
            case C8_PHASE_URORYU_WAIT:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.c8Kashimo = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KASHIMO_HAJIME.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u9e7f\u7d2b\u4e91\u4e00");
                    resetLineTiming(s);
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u5582\uff0c\u522b\u8ba9\u6211\u592a\u8fc7\u671f\u5f85\u597d\u4e0d\u597d", 0xFFFFFF));
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u4e0d\u8d56\u561b", 0xFFFFFF));
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u52bf\u5934\u4e0d\u9519\u561b", 0xFFFFFF));
                    s.phase = C8_PHASE_KASHIMO;
                }
                break;
            case C8_PHASE_KASHIMO:
                if (isDead(s.c8Kashimo) && s.lines.isEmpty()) {
                    s.c8Kashimo = null;
                    s.waitTicks = 0;
                    s.phase = C8_PHASE_KASHIMO_WAIT;
                }
                break;
            case C8_PHASE_KASHIMO_WAIT:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    // Kamo spawns as an ally five blocks ahead and naoya as a hostile five behind;
                    // kamo is pointed at naoya.
                    s.c8Kamo = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    if (s.c8Kamo != null) { s.c8Kamo.m_6593_(Component.m_237113_("\u52a0\u8302\u5baa\u7eaa")); applyC8Range(s.c8Kamo); }
                    s.c8Naoya = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.ZENIN_NAOYA_CURSED_SPIRIT.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5, "\u5492\u7075\u7985\u9662\u76f4\u54c9");
                    if (s.c8Kamo instanceof Mob km && s.c8Naoya instanceof Mob nm) km.m_6710_(nm);
                    resetLineTiming(s);
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u5c0f\u771f\u5e0c\uff0c\u6211\u6765\u6740\u4f60\u4e86\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u592a\u6162\u4e86", 0xFFFFFF));
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u4e0d\u662f\u5427\uff1f\u6211\u66fe\u8d25\u7ed9\u8fc7\u8fd9\u79cd\u8d27\u8272\uff1f", 0xFFFFFF));
                    // Reset so the kamo-death line can fire once.
                    s.c8NaoyaSpecial = false;
                    s.waitTicks = 0;
                    s.phase = C8_PHASE_NAOYA_SPECIAL;
                }
                break;
            case C8_PHASE_NAOYA_SPECIAL:
                s.waitTicks++;
                // Extra line only once, when kamo has died while naoya lives.
                if (!s.c8NaoyaSpecial && isDead(s.c8Kamo) && s.c8Naoya != null && s.c8Naoya.m_6084_() && s.lines.isEmpty()) {
                    s.c8NaoyaSpecial = true;
                    s.c8Kamo = null;
                    resetLineTiming(s);
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u5783\u573e\uff0c\u90fd\u4e0d\u61c2\u770b\u573a\u5408\u7684\u5417\uff1f", 0xFFFFFF));
                }
                // Needs naoya dead, the queue empty and at least 100 ticks since the phase began.
                if (isDead(s.c8Naoya) && s.lines.isEmpty() && s.waitTicks >= 100) {
                    s.c8Naoya = null;
                    s.phase = C8_PHASE_ALLIES_DIALOG;
                }
                break;
            case C8_PHASE_ALLIES_DIALOG:
                // First entry only: with step 0 and no megumi yet, three allies spawn and the
                // dialogue is queued, then the method returns; later ticks reach the step switch.
                if (s.c8Megumi == null && s.c8TfStep == 0) {
                    s.c8Megumi = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                    if (s.c8Megumi != null) { s.c8Megumi.m_6593_(Component.m_237113_("\u4f0f\u9ed1\u60e0")); applyC8Range(s.c8Megumi); }
                    s.c8Hana = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KURUSU_HANA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                    if (s.c8Hana != null) { s.c8Hana.m_6593_(Component.m_237113_("\u83b1\u6816\u534e")); applyC8Range(s.c8Hana); }
                    s.c8Yorozu = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftsModEntities.YOROZU_TSUMAKI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                    if (s.c8Yorozu != null) { s.c8Yorozu.m_6593_(Component.m_237113_("\u4e07")); applyC8Range(s.c8Yorozu); }
                    resetLineTiming(s);
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u5c0f\u91d1\uff0c\u8ffd\u52a0\u89c4\u5219\u3002\u8ba9\u4eba\u53ef\u4ee5\u81ea\u7531\u51fa\u5165\u7ed3\u754c\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u4ec0\u4e48\u2026\u2026\u4f60\u2026\u2026\u662f\u8c01\uff01\uff1f", 0xFFFFFF));
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u6211\u662f\u8c01\uff1f\u5f53\u7136\u662f\u4f60\u7684\u59d0\u59d0\u5440\uff01\uff01\u4f0f\u9ed1\u60e0\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u9017\u4f60\u4eec\u7684\u5566\u2764\ufe0f", 0xFFFFFF));
                    enqueue(s, colored("\u4e07", "\u6211\u53eb\u4e07\uff0c\u4ece\u524d\u7684\u90a3\u5e2e\u8001\u5bb6\u4f19\u5e94\u8be5\u8fd8\u8bb0\u5f97\u6211\u3002", 0xFF88CC));
                    enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u4e3a\u4ec0\u4e48\u2026\u2026\uff01\u8981\u6b3a\u9a97\u81f3\u4eca\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u4e07", "\u662f\u4f60\u4eec\u5bf9\u6211\u8bf4\u660e\u7684\u5427\u3002\u4e0d\u8d39\u4e00\u70b9\u529f\u592b\u5c31\u80fd\u5f97\u5230100\u70b9\uff0c\u5f53\u7136\u8981\u5f00\u5fc3\u6536\u4e0b\u55bd\u3002", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u4e45\u8fdd\u4e86\u5343\u5e74\u7684\u6218\u6597\uff0c\u6211\u5f53\u7136\u8981\u51ed\u81ea\u5df1\u7684\u559c\u6b22\u9009\u62e9\u5730\u70b9\u548c\u5bf9\u624b\uff0c\u679c\u7136\u8fd8\u662f\u4ece\u5bbf\u50a9\u5f00\u59cb\u5427", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u518d\u89c1\u5566\uff0c\u7b49\u4f60\u4eec\u6765\u627e\u6211\u5594", 0xFF88CC));
                    s.c8TfStep = 0;
                    return;
                }
                // Every step below waits for an empty queue, so each step's lines finish before
                // the next step runs.
                if (!s.lines.isEmpty()) return;
                // Transformation sequence: one step per emptied dialogue queue
                switch (s.c8TfStep) {
                    case 0:
                        discardEntity(s.c8Yorozu);
                        s.c8Yorozu = null;
                        s.c8TfStep = 1;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u5951\u9614", COLOR_SUKUNA));
                        break;
                    case 1:
                        discardEntity(s.c8Hana);
                        s.c8Hana = null;
                        s.c8TfStep = 2;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u5bbf\u50a9\uff1f\u4e3a\u4ec0\u4e48\uff01\uff1f", 0xFFFFFF));
                        break;
                    case 2:
                        s.c8TfStep = 3;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fdb\u884c\u4e00\u573a\u8c6a\u8d4c\u5427\uff0c\u5475\u2026\u2026\u5475\u5475\u5475\uff01\uff01", COLOR_SUKUNA));
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fd9\u5c0f\u5b50\u771f\u662f\u611a\u8822\u4e4b\u81f3\uff0c\u4e0d\u80fd\u4f24\u4eba\u8fd9\u6761\u675f\u7f1a\uff0c\u5e76\u4e0d\u5305\u62ec\u81ea\u5df1\uff01\uff01", COLOR_SUKUNA));
                        break;
                    case 3:
                        s.c8TfStep = 4;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u5e03\u7460\u90e8\u7531\u826f\u7531\u826f", 0xFFFFFF));
                        break;
                    case 4:
                        discardEntity(s.c8Megumi);
                        s.c8Megumi = null;
                        // SukunaFh replaces megumi at the same offset and wears three uniform
                        // pieces.
                        s.c8SukunaFh = spawnAlly(s, level,
                                (EntityType<?>) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                        if (s.c8SukunaFh != null) {
                            s.c8SukunaFh.m_6593_(Component.m_237113_("\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0"));
                            applyC8Range(s.c8SukunaFh);
                            if (s.c8SukunaFh instanceof Mob m) {
                                m.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
                                m.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS.get()));
                                m.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
                            }
                        }
                        s.c8TfStep = 5;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fd8\u8bb0\u5f97\u5417\uff0c\u6211\u66fe\u5bf9\u4f60\u8bf4\u8fc7\u3002\u4e0d\u4e45\u5c31\u80fd\u770b\u5230\u6709\u8da3\u7684\u4e8b\u3002", COLOR_SUKUNA));
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u5c0f\u5b50", COLOR_SUKUNA));
                        break;
                    case 5:
                        // No case handles step 6; the phase leaves ALLIES_DIALOG here.
                        discardEntity(s.c8SukunaFh);
                        s.c8SukunaFh = null;
                        s.c8TfStep = 6;
                        s.waitTicks = 0;
                        s.phase = C8_PHASE_YOROZU2_DELAY;
                        break;
                }
                break;
            case C8_PHASE_YOROZU2_DELAY:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    // Yorozu returns as an ally, speaks, then turns hostile in YOROZU2.
                    s.c8Yorozu = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftsModEntities.YOROZU_TSUMAKI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4);
                    if (s.c8Yorozu != null) { s.c8Yorozu.m_6593_(Component.m_237113_("\u4e07")); applyC8Range(s.c8Yorozu); }
                    s.c8YorozuHostileSpawned = true;
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e07", "\u9047\u5230\u5929\u4f7f\u4e86\u5427\uff1f\u90a3\u5bb6\u4f19\u6ca1\u5bdf\u89c9\u5230\u4f60\uff1f", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u4f46\u662f\u6211\u5bdf\u89c9\u5230\u4e86\uff0c\u4f60\u89c9\u5f97\u662f\u4e3a\u4ec0\u4e48\u5462\uff1f", 0xFF88CC));
                    enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u6709\u8bdd\u5c31\u8bf4\uff0c\u522b\u8001\u662f\u63d0\u95ee", COLOR_SUKUNA));
                    enqueue(s, colored("\u4e07", "\u56e0\u4e3a\u7231\u5440\uff0c\u7231\u3002", 0xFF88CC));
                    s.phase = C8_PHASE_YOROZU2;
                }
                break;
            case C8_PHASE_YOROZU2:
                if (s.lines.isEmpty()) {
                    if (s.c8Yorozu != null) {
                        // Yorozu leaves the team, gets friend_num 1e9 and targets the player.
                        removeAllyFromTeam(s, level, s.c8Yorozu);
                        if (s.c8Yorozu instanceof Mob ym) ym.m_6710_(s.player);
                    }
                    s.phase = C8_PHASE_YOROZU_HOSTILE;
                }
                break;
            case C8_PHASE_YOROZU_HOSTILE:
                if (isDead(s.c8Yorozu) && s.lines.isEmpty()) {
                    s.c8Yorozu = null;
                    // The god blade is given once per player through its persisted key.
                    giveGodBladeOnce(s.player);
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e07", "\u8fd9\u4e2a\u7ed9\u4f60\u3002\u8981\u628a\u5b83\u5f53\u6210\u6211\uff0c\u5c0f\u5fc3\u4f7f\u7528\u54e6", 0xFF88CC));
                    s.phase = C8_PHASE_GIVE_TOOL;
                }
                break;
            case C8_PHASE_GIVE_TOOL:
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = C8_PHASE_FINAL_DELAY; }
                break;
            case C8_PHASE_FINAL_DELAY:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    // Three allies spawn for the closing dialogue; nothing targets them.
                    s.c8Gojo = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.GOJO_SATORU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                    if (s.c8Gojo != null) { s.c8Gojo.m_6593_(Component.m_237113_("\u4e94\u6761\u609f")); applyC8Range(s.c8Gojo); }
                    s.c8Kenjaku = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KENJAKU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                    if (s.c8Kenjaku != null) { s.c8Kenjaku.m_6593_(Component.m_237113_("\u7f82\u7d22")); applyC8Range(s.c8Kenjaku); }
                    s.c8SukunaFh = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                    if (s.c8SukunaFh != null) { s.c8SukunaFh.m_6593_(Component.m_237113_("\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0")); applyC8Range(s.c8SukunaFh); }
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u9ad8\u5904\u4e0d\u80dc\u5bd2\u7684\u5b64\u72ec\uff01\uff01", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u4ec0\u4e48\u662f\u7231\u7684\u4eba\u53ea\u6709\u2026\u2026", COLOR_NARRATOR));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u4eca\u5929\u51e0\u53f7\u4e86\uff1f", COLOR_GOJO));
                    enqueue(s, colored("\u7f82\u7d22", "11\u670819\u65e5", COLOR_KENJAKU));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u90a3\u5c31\u6539\u523012\u670824\u65e5\u518d\u6218\u5427\u3002", COLOR_GOJO));
                    enqueue(s, colored("\u7f82\u7d22", "\u54c8\u54c8\uff0c\u4f60\u8fd8\u662f\u4e2a\u6d6a\u6f2b\u4e3b\u4e49\u8005\uff1f", COLOR_KENJAKU));
                    enqueue(s, colored("\u7f82\u7d22", "\u51e0\u4e2a\u5927\u7537\u4eba\u7ea6\u5728\u5e73\u5b89\u591c\u76f8\u4f1a\uff0c\u60f3\u60f3\u5c31\u8ba9\u4eba\u53cd\u80c3\u3002", COLOR_KENJAKU));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u4e00\u5929\u6709\u4e24\u4e2a\u5fcc\u65e5\u7684\u8bdd\u592a\u9ebb\u70e6\u4e86\u3002", COLOR_GOJO));
                    enqueue(s, colored("\u7f82\u7d22", "\u4f60\u89c9\u5f97\u81ea\u5df1\u80fd\u8d62\u5417", COLOR_KENJAKU));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u5475  \u4f1a\u8d62\u7684\u3002", COLOR_GOJO));
                    s.phase = C8_PHASE_FINAL_SPAWN;
                }
                break;
            case C8_PHASE_FINAL_SPAWN:
                if (s.lines.isEmpty()) endCullingEpilogueStory(s, level);
                break;
        }
    }

    
    /**
     * Spawns with a literal name, friend_num 1e9, a 60-block follow range and persistence, then
     * targets the player. The Gojo-side Shinjuku boss is spawned through it too.
     */
    private static LivingEntity spawnC8Hostile(StorySession s, ServerLevel level, EntityType<?> type, double x,
            double y, double z, String name) {
        LivingEntity e = spawnRaw(level, type, x, y, z);
        if (e != null) {
            e.m_6593_(Component.m_237113_(name));
            setFriendNum(e, HOSTILE_FRIEND_NUM);
            applyC8Range(e);
        }
        if (e instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(s.player);
        }
        return e;
    }

    
    // 扩大追踪范围
    private static void applyC8Range(LivingEntity e) {
        if (e == null) {
            return;
        }
        // Same value spawnRaw already sets; applied again to entities made through spawnAlly.
        AttributeInstance follow = e.m_21051_(Attributes.f_22277_);
        if (follow != null) {
            follow.m_22100_(STORY_AGGRO_DISTANCE);
        }
    }

    
    // 让两名参赛者互相锁定为目标
    private static void forceC8ContestantsMutual(StorySession s) {
        // Only when both are living Mobs; otherwise nothing changes.
        if (s.c8Uro instanceof Mob uro && s.c8Uro.m_6084_() && s.c8Ryu instanceof Mob ryu && s.c8Ryu.m_6084_()) {
            uro.m_6710_(ryu);
            ryu.m_6710_(uro);
        }
    }

    
    /**
     * Once per player: the flag is checked first and written after the item is handed out, and a
     * full inventory drops it.
     */
    private static void giveGodBladeOnce(ServerPlayer player) {
        if (getPersisted(player, "rjjk_c8_god_blade_given")) {
            return;
        }
        ItemStack stack = new ItemStack(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get());
        if (!player.m_36356_(stack)) {
            player.m_36176_(stack, false);
        }
        putPersisted(player, "rjjk_c8_god_blade_given", true);
        // Message text is a literal, coloured white through style colour 16777215 (0xFFFFFF).
        player.m_5661_(Component.m_237113_("\u83b7\u5f97\u7279\u7ea7\u5492\u5177\u300c\u795e\u6b66\u89e3\u300d")
                .m_130938_(style -> style.m_178520_(16777215)), false);
    }

    
    /**
     * Same end steps as the prelude, with chapter 8's flag and title.
     */
    private static void endCullingEpilogueStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(
                s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter8_done", true);
        sendTitle(s.player, "-死灭回游后篇-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    
    // 关闭刷怪并记录原值，新宿决战从 900 段开始
    private static void initShinjuku(StorySession s, ServerPlayer player) {
        // Unlike other chapters no ring is built. The anchor is still recorded, so cleanup calls
        // removeBarrier, which returns early because borderSet stays false.
        ServerLevel level = player.m_284548_();
        s.originalMobSpawning = level.m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());
        s.anchor = player.m_20183_();
        resetLineTiming(s);
        // Both branches begin at phase 900.
        s.phase = C9_PHASE_OPEN;
    }

    
    private static void startShinjukuGojo(ServerPlayer player) {
        // The server and busy checks are folded into one condition; the setup order matches the
        // other start methods.
        if (!player.m_9236_().f_46443_ && !isStoryActive(player)) {
            player.getPersistentData().m_128379_("rjjk_story_active", true);
            StorySession session = new StorySession(player);
            session.chapter = CHAPTER_SHINJUKU_GOJO;
            SESSIONS.put(player.m_20148_(), session);
            try {
                sendTitle(player, "-\u65b0\u5bbf\u51b3\u6218\u00b7\u9ad8\u4e13\u65b9-", TITLE_TICKS);
                clearOtherLiving(player.m_284548_(), player);
                // The Gojo branch calls no initFaction, so no team is made and the player's
                // friend_num is left as it was.
                initShinjuku(session, player);
            } catch (Exception e) {
                rollbackStart(player, session, e);
            }
        }
    }

    
    private static void startShinjukuSukuna(ServerPlayer player) {
        if (!player.m_9236_().f_46443_ && !isStoryActive(player)) {
            player.getPersistentData().m_128379_("rjjk_story_active", true);
            StorySession session = new StorySession(player);
            session.chapter = CHAPTER_SHINJUKU_SUKUNA;
            SESSIONS.put(player.m_20148_(), session);
            try {
                sendTitle(player, "-\u65b0\u5bbf\u51b3\u6218\u00b7\u5bbf\u50a9\u65b9-", TITLE_TICKS);
                clearOtherLiving(player.m_284548_(), player);
                initShinjuku(session, player);
                // The Sukuna branch adds the faction, so spawnAlly can put kashimo on the player's
                // side.
                initFaction(session, player.m_284548_());
            } catch (Exception e) {
                rollbackStart(player, session, e);
            }
        }
    }

    
    private static void processShinjukuGojo(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case C9_PHASE_OPEN:
                // No lines are queued at start, so this moves on in the first tick.
                if (s.lines.isEmpty()) {
                    s.phase = C9G_PHASE_SPAWN_SUKUNA;
                }
                break;
            case C9G_PHASE_SPAWN_SUKUNA:
                if (s.lines.isEmpty()) {
                    // Spawned six blocks ahead as a hostile through spawnC8Hostile, then given the
                    // wheel helmet, the high-spec flag and an 80-block follow range.
                    s.c9SukunaFh = spawnC8Hostile(s, level, (EntityType) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0,
                            "\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0");
                    if (s.c9SukunaFh != null) {
                        s.c9SukunaFh.m_8061_(EquipmentSlot.HEAD,
                                new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
                        s.c9SukunaFh.getPersistentData().m_128379_("rjjk_c9_highspec_sukuna", true);
                        // Called at spawn and again on every tick of the fight while the boss
                        // lives.
                        BossAttributeHandler.suppressGuardianSlashPermanently(s.c9SukunaFh);
                        AttributeInstance follow = s.c9SukunaFh.m_21051_(Attributes.f_22277_);
                        if (follow != null) {
                            follow.m_22100_(C9G_AGGRO_DISTANCE);
                        }
                    }
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u7531\u6b64\u800c\u8bde\u751f\u7684\u5b64\u72ec\uff01\uff01",
                            COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u7231\u7684\u662f\u2026\u2026", COLOR_NARRATOR));
                    s.phase = C9G_PHASE_SUKUNA_FIGHT;
                }
                break;
            case C9G_PHASE_SUKUNA_FIGHT:
                if (s.c9SukunaFh != null && s.c9SukunaFh.m_6084_()) {
                    BossAttributeHandler.suppressGuardianSlashPermanently(s.c9SukunaFh);
                }
                // Ends when the boss is dead and the narration is done; the player's own display
                // name speaks the closing lines.
                if (s.lines.isEmpty() && isDead(s.c9SukunaFh)) {
                    s.c9SukunaFh = null;
                    s.c9Mahoraga = null;
                    resetLineTiming(s);
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u503c\u5f97\u4f69\u670d\uff0c\u4e24\u9762\u5bbf\u50a9", 16777215));
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u6050\u6015\u6211\u4e00\u751f\u90fd\u4e0d\u4f1a\u5fd8\u4e86\u4f60\u5427", 16777215));
                    s.phase = C9_PHASE_FINAL;
                }
                break;
            case C9_PHASE_FINAL:
                if (s.lines.isEmpty()) {
                    endShinjuku(s, level);
                }
                break;
            default:
                break;
        }
    }

    
    private static void processShinjukuSukuna(StorySession s, ServerLevel level) {
        // Three helpers run before the phase step on every tick: re-applying the player's caps,
        // keeping hostiles on the player, and turning okkotsu's Rika summons hostile.
        tickSagaConstraints(s);
        sagaRetargetPlayer(s);
        sagaAlignSummonedRika(s, level);
        switch (s.phase) {
            case C9_PHASE_OPEN:
                if (s.lines.isEmpty()) {
                    // Gojo spawns 20 blocks ahead in battle clothes and starts a cast at once.
                    spawnSagaGojo(s, level);
                    s.phase = C9S_PHASE_GOJO_WAIT;
                }
                break;
            case C9_PHASE_FINAL:
                if (s.lines.isEmpty()) {
                    endShinjuku(s, level);
                }
                break;
            case C9S_PHASE_GOJO_WAIT:
                // 五条悟靠近玩家时只播放一次旁白
                if (!s.c9sGojoCloseLinesShown && s.c9sGojo != null && s.c9sGojo.m_6084_()
                        && s.c9sGojo.m_20270_(s.player) < 5.0 && s.lines.isEmpty()) {
                    // The narration plays once, when gojo comes within five blocks and the queue
                    // is empty.
                    s.c9sGojoCloseLinesShown = true;
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u7531\u6b64\u800c\u8bde\u751f\u7684\u5b64\u72ec\uff01\uff01",
                            COLOR_NARRATOR));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u7231\u7684\u662f\u2026\u2026", COLOR_NARRATOR));
                }
                // Gojo's death caps the player's strength and armor and bans the domain until
                // larue appears.
                if (s.lines.isEmpty() && isDead(s.c9sGojo)) {
                    s.c9sGojo = null;
                    weakenPlayerStrength(s);
                    resetLineTiming(s);
                    String pn = s.player.m_7755_().getString();
                    enqueue(s, colored(pn, "\u503c\u5f97\u4f69\u670d\uff0c\u4e94\u6761\u609f", 16777215));
                    enqueue(s, colored(pn, "\u6050\u6015\u6211\u4e00\u751f\u90fd\u4e0d\u4f1a\u5fd8\u4e86\u4f60\u5427",
                            16777215));
                    s.waitTicks = 0;
                    s.phase = C9S_PHASE_KASHIMO_DELAY;
                }
                break;
            case C9S_PHASE_KASHIMO_DELAY:
                if (s.lines.isEmpty()) {
                    s.waitTicks++;
                    // 100 ticks after the closing lines, kashimo arrives as an ally.
                    if (s.waitTicks >= 100) {
                        s.waitTicks = 0;
                        spawnSagaKashimoFriend(s, level);
                        s.phase = C9S_PHASE_KASHIMO_FRIEND;
                    }
                }
                break;
            case C9S_PHASE_KASHIMO_FRIEND:
                if (s.lines.isEmpty()) {
                    // Once kashimo's dialogue ends he turns hostile.
                    turnKashimoEnemy(s);
                    s.phase = C9S_PHASE_KASHIMO_FIGHT;
                }
                break;
            case C9S_PHASE_KASHIMO_FIGHT:
                if (s.lines.isEmpty() && isDead(s.c9sKashimo)) {
                    s.c9sKashimo = null;
                    s.waitTicks = 0;
                    s.phase = C9S_PHASE_ITADORI_DELAY;
                }
                break;
            case C9S_PHASE_ITADORI_DELAY:
                if (s.lines.isEmpty()) {
                    s.waitTicks++;
                    // A 60-tick pause, then higuruma and itadori.
                    if (s.waitTicks >= 60) {
                        s.waitTicks = 0;
                        spawnHigurumaAndItadori(s, level);
                        s.phase = C9S_PHASE_HIGURUMA;
                    }
                }
                break;
            case C9S_PHASE_HIGURUMA:
                // Records that higuruma's domain effect was seen at least once.
                if (s.c9sHiguruma != null && s.c9sHiguruma.m_6084_()
                        && s.c9sHiguruma.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                    s.c9sHigurumaDomainSeen = true;
                }
                // 日车的领域展开结束后召出三人组
                if (s.c9sHigurumaDomainGiven && s.c9sHigurumaDomainSeen && !s.c9sTrioSpawned) {
                    // The trio spawns once the domain effect has ended or higuruma is dead,
                    // provided it was seen; spawnSagaTrio sets the once flag.
                    boolean domainGone = isDead(s.c9sHiguruma)
                            || !s.c9sHiguruma.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                    if (domainGone) {
                        spawnSagaTrio(s, level);
                    }
                }
                // Moves on once higuruma is dead, whether or not the trio has spawned.
                if (s.c9sHigurumaDomainGiven && s.lines.isEmpty() && isDead(s.c9sHiguruma)) {
                    s.c9sHiguruma = null;
                    resetLineTiming(s);
                    enqueue(s, colored(s.player.m_7755_().getString(),
                            "\u6211\u73b0\u5728\u975e\u5e38\u786e\u5b9a\u7684\uff0c\u8981\u7c89\u788e\u4f60\u4eec\u7684\u7406\u60f3\u3002",
                            16777215));
                    s.phase = C9S_PHASE_HIGURUMA_DEATH;
                }
                break;
            case C9S_PHASE_HIGURUMA_DEATH:
                if (s.lines.isEmpty()) {
                    // Okkotsu spawns after the player's line.
                    spawnOkkotsu(s, level);
                    s.phase = C9S_PHASE_OKKOTSU;
                }
                break;
            case C9S_PHASE_OKKOTSU:
                if (s.lines.isEmpty() && isDead(s.c9sOkkotsu)) {
                    s.c9sOkkotsu = null;
                    // Kusakabe's health lock lifts once okkotsu dies, so he can be beaten; maki
                    // joins.
                    if (s.c9sKusakabe != null && LockHealthHandler.hasLockHealth(s.c9sKusakabe)) {
                        LockHealthHandler.setLockHealth(s.c9sKusakabe, false);
                    }
                    spawnMaki(s, level);
                    s.phase = C9S_PHASE_KUSAKABE;
                }
                break;
            case C9S_PHASE_KUSAKABE:
                // Kusakabe's death spawns larue and miguel and lifts the domain ban.
                if (s.lines.isEmpty() && isDead(s.c9sKusakabe)) {
                    s.c9sKusakabe = null;
                    spawnLarueAndMiguel(s, level);
                    releasePlayerDomainBan(s);
                    s.phase = C9S_PHASE_LARUE;
                }
                break;
            case C9S_PHASE_LARUE:
                if (s.lines.isEmpty() && isDead(s.c9sLarue)) {
                    // Miguel is removed when larue dies.
                    discardEntity(s.c9sMiguel);
                    s.c9sMiguel = null;
                    s.c9sLarue = null;
                    s.phase = C9S_PHASE_TAIL;
                }
                break;
            case C9S_PHASE_TAIL:
                processSagaTail(s, level);
                break;
            default:
                break;
        }
    }

    
    /**
     * Gojo spawns at (0, +20) from the player as a hostile with a 70-block follow range, gets
     * battle clothes and casts the purple skill id.
     */
    private static void spawnSagaGojo(StorySession s, ServerLevel level) {
        s.c9sGojo = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.GOJO_SATORU.get(), 0.0, C9S_GOJO_SPAWN_DIST,
                "\u4e94\u6761\u609f");
        if (s.c9sGojo != null) {
            s.c9sGojo.m_8061_(EquipmentSlot.HEAD,
                    new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_HELMET.get()));
            s.c9sGojo.m_8061_(EquipmentSlot.CHEST,
                    new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
            s.c9sGojo.m_8061_(EquipmentSlot.LEGS,
                    new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
            castSagaSkill(s.c9sGojo, C9S_SKILL_GOJO_PURPLE);
        }
    }

    
    // 鹿紫云一先以友方身份登场并对话，之后由 turnKashimoEnemy 转为敌对
    private static void spawnSagaKashimoFriend(StorySession s, ServerLevel level) {
        // Spawned as an ally three blocks ahead with 500 health and strength level 22; armor is
        // left alone (the -1 sentinel).
        s.c9sKashimo = spawnAlly(s, level, (EntityType) JujutsucraftModEntities.KASHIMO_HAJIME.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 3.0);
        applySagaEnemyStats(s.c9sKashimo, C9S_KASHIMO_HP_STR[0], -1.0, (int) C9S_KASHIMO_HP_STR[1]);
        // The player's display name is the speaker for the player's lines.
        String pn = s.player.m_7755_().getString();
        resetLineTiming(s);
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                pn + "\uff0c\u4f60\u662f\u540e\u5929\u53d8\u6210\u6700\u5f3a\u7684\uff1f\u8fd8\u662f\u751f\u6765\u4fbf\u662f\u6700\u5f3a\uff1f",
                COLOR_KASHIMO_PURPLE));
        enqueue(s, colored(pn, "\u8c01\u77e5\u9053\u5462\u3002", 16777215));
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                "\u4e0d\u8bc6\u4eba\u4e4b\u8f6f\u5f31\uff0c\u5982\u4f55\u4e0e\u4eba\u76f8\u4ea4\uff1f\u5982\u4f55\u6148\u60b2\u5f85\u4eba\uff1f\u6211\u4e0d\u66fe\u505a\u5230\u3002\u4e8e\u6211\u800c\u8a00\uff0c\u65c1\u4eba\u4e0d\u8fc7\u662f\u8106\u5f31\u7684\u571f\u5076\u3002",
                COLOR_KASHIMO_PURPLE));
        enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00",
                "\u544a\u8bc9\u6211\uff0c\u5f3a\u5927\u662f\u5426\u5c31\u662f\u5b64\u72ec\uff1f\u4e3a\u8ffd\u6c42\u65e0\u5c3d\u529b\u91cf\u7684\u8868\u73b0\u800c\u5f77\u5fa8\u4e0d\u65ad\uff0c\u662f\u5426\u662f\u5f3a\u8005\u5fc5\u987b\u63a5\u53d7\u7684\u60e9\u7f5a\uff1f",
                COLOR_KASHIMO_PURPLE));
        enqueue(s, colored(pn,
                "\u8eab\u5728\u798f\u4e2d\u4e0d\u77e5\u798f\uff0c\u4e94\u6761\u609f\u6050\u6015\u4e5f\u548c\u4f60\u4e00\u6837\u8d2a\u5f97\u65e0\u538c\u3002\u6211\u5c31\u6307\u70b9\u4f60\u4e00\u4e8c\u5427\uff0c\u653e\u9a6c\u8fc7\u6765\uff0c\u4ea1\u7075\u3002",
                16777215));
        s.c9sKashimoFriendDone = true;
    }

    
    /**
     * Only a living kashimo turns: he leaves the team, gets friend_num 1e9, targets the player and
     * receives an endless hidden MYTHICAL_BEAST_AMBER effect.
     */
    private static void turnKashimoEnemy(StorySession s) {
        if (s.c9sKashimo != null && s.c9sKashimo.m_6084_()) {
            removeAllyFromTeam(s, s.player.m_284548_(), s.c9sKashimo);
            setFriendNum(s.c9sKashimo, HOSTILE_FRIEND_NUM);
            if (s.c9sKashimo instanceof Mob mob) {
                mob.m_6710_(s.player);
            }
            s.c9sKashimo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(),
                    -1, 0, false, false, true), null);
            s.c9sKashimoEnemy = true;
        }
    }

    
    /**
     * Higuruma spawns at (+2, +3) and itadori at (-2, +3). Higuruma casts his domain skill at
     * once; itadori gets a health lock with 0.2 as third argument, lifted later in
     * processSagaTail.
     */
    private static void spawnHigurumaAndItadori(StorySession s, ServerLevel level) {
        s.c9sHiguruma = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.HIGURUMA_HIROMI.get(), 2.0, 3.0,
                "\u65e5\u8f66\u5bbd\u89c1\uff08\u4eba\u5916\u9b54\u5883\u65b0\u5bbf\u51b3\u6218\uff09");
        if (s.c9sHiguruma != null) {
            applySagaEnemyStats(s.c9sHiguruma, C9S_HIGURUMA_HP_STR[0], C9S_HIGURUMA_ARMOR, (int) C9S_HIGURUMA_HP_STR[1]);
            castSagaSkill(s.c9sHiguruma, C9S_SKILL_HIGURUMA_DOMAIN);
            s.c9sHigurumaDomainGiven = true;
        }
        s.c9sItadori = spawnC9SHostile(s, level, (EntityType) JujutsucraftModEntities.ITADORI_YUJI_SHINJUKU.get(), -2.0,
                3.0, "\u864e\u6756\u60a0\u4ec1\uff08\u65b0\u5bbf\u51b3\u6218\uff09");
        if (s.c9sItadori != null) {
            applySagaEnemyStats(s.c9sItadori, C9S_ITADORI_HP_STR[0], C9S_ITADORI_ARMOR, (int) C9S_ITADORI_HP_STR[1]);
            LockHealthHandler.setLockHealth(s.c9sItadori, true, 0.2F);
        }
    }

    /**
     * A queued line and the absolute game tick when it is due. Dues rise through a batch because
     * enqueue always adds the gap.
     */
    private static class ScheduledLine {
        final Component comp;
        final long due;
        ScheduledLine(Component comp, long due) { this.comp = comp; this.due = due; }
    }

    /**
     * Kusakabe and choso get a health lock with 0.1; ino has none. Choso's lock lifts in
     * tickSagaConstraints once the player has a domain effect.
     */
    private static void spawnSagaTrio(StorySession s, ServerLevel level) {
        s.c9sTrioSpawned = true;
        s.c9sKusakabe = spawnC9SHostile(s, level, JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), 2, 4, "日下部笃也（人外魔镜新宿决战）");
        if (s.c9sKusakabe != null) {
            applySagaEnemyStats(s.c9sKusakabe, C9S_KUSAKABE_HP_STR[0], C9S_KUSAKABE_ARMOR, (int) C9S_KUSAKABE_HP_STR[1]);
            LockHealthHandler.setLockHealth(s.c9sKusakabe, true, 0.1f);
        }
        s.c9sChoso = spawnC9SHostile(s, level, ModEntities.CHOSO_SHINJUKU.get(), -2, 4, "胀相（人外魔镜新宿决战）");
        if (s.c9sChoso != null) {
            applySagaEnemyStats(s.c9sChoso, C9S_CHOSO_HP_STR[0], C9S_CHOSO_ARMOR, (int) C9S_CHOSO_HP_STR[1]);
            LockHealthHandler.setLockHealth(s.c9sChoso, true, 0.1f);
        }
        s.c9sIno = spawnC9SHostile(s, level, JujutsucraftsModEntities.INO_TAKUMA_SHINJUKU.get(), 0, 5, "猪野琢真（人外魔境新宿决战）");
        if (s.c9sIno != null) {
            applySagaEnemyStats(s.c9sIno, C9S_INO_HP_STR[0], C9S_INO_ARMOR, (int) C9S_INO_HP_STR[1]);
        }
    }

    /**
     * Okkotsu casts his domain skill, and two lines are queued after a fresh resetLineTiming.
     */
    private static void spawnOkkotsu(StorySession s, ServerLevel level) {
        s.c9sOkkotsu = spawnC9SHostile(s, level, JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME.get(), 0, 4, "乙骨忧太（人外魔境新宿决战）");
        if (s.c9sOkkotsu != null) {
            applySagaEnemyStats(s.c9sOkkotsu, C9S_OKKOTSU_HP_STR[0], C9S_OKKOTSU_ARMOR, (int) C9S_OKKOTSU_HP_STR[1]);
            castSagaSkill(s.c9sOkkotsu, C9S_SKILL_OKKOTSU_DOMAIN);
            s.c9sOkkotsuSpawned = true;
        }
        resetLineTiming(s); enqueue(s, colored("乙骨忧太", "对不起，我来迟了。", COLOR_YUTA));
        enqueue(s, colored("乙骨忧太", "我要在这领域里，给一切画上句号。", COLOR_YUTA));
    }

    /**
     * Maki gets 400 health and strength level 30, with armor left as is.
     */
    private static void spawnMaki(StorySession s, ServerLevel level) {
        s.c9sMaki = spawnC9SHostile(s, level, JujutsucraftModEntities.ZENIN_MAKI_CULLING_GAME.get(), -2, 3, "禅院真希（人外魔境新宿决战）");
        if (s.c9sMaki != null) {
            applySagaEnemyStats(s.c9sMaki, C9S_MAKI_HP_STR[0], -1, (int) C9S_MAKI_HP_STR[1]);
            s.c9sMakiSpawned = true;
        }
    }

    /**
     * No stats are set for these two; their names are literal ids.
     */
    private static void spawnLarueAndMiguel(StorySession s, ServerLevel level) {
        s.c9sLarue = spawnC9SHostile(s, level, JujutsucraftModEntities.LARUE.get(), 2, 3, "larue");
        s.c9sMiguel = spawnC9SHostile(s, level, JujutsucraftModEntities.MIGUEL_DANCER.get(), -2, 3, "miguel_dancer");
        s.c9sLarueSpawned = true;
    }

    private static void processSagaTail(StorySession s, ServerLevel level) {
        if (!s.lines.isEmpty()) return;
        if (!s.c9sTodoSpawned && s.c9sItadori != null && s.c9sItadori.m_6084_()) {
            s.c9sTodo = spawnC9SHostile(s, level, JujutsucraftModEntities.TODO_AOI.get(), s.c9sItadori.m_20185_() - s.player.m_20185_() + 3, s.c9sItadori.m_20189_() - s.player.m_20189_(), "东堂葵（人外魔境新宿决战）");
            if (s.c9sTodo != null) {
                applySagaEnemyStats(s.c9sTodo, C9S_TODO_HP_STR[0], C9S_TODO_ARMOR, (int) C9S_TODO_HP_STR[1]);
                s.c9sTodo.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftsModItems.VIBRA_SLAP.get()));
                s.c9sTodoSpawned = true;
            }
        }
        if (!s.c9sOkkotsuGojoSpawned && s.c9sPlayerDomainUsed) {
            s.c9sOkkotsuGojo = spawnC9SHostile(s, level, JujutsucraftsModEntities.OKKOTSU_GOJO.get(), 0, 4, "特级咒术师 乙骨忧太 五条悟的肉体");
            if (s.c9sOkkotsuGojo != null) {
                // Only strength (level 31) is set; health and armor keep their defaults.
                applySagaEnemyStats(s.c9sOkkotsuGojo, -1, -1, 31);
                s.c9sOkkotsuGojoSpawned = true;
            }
        }
        if (s.c9sOkkotsuGojoSpawned && !s.c9sKurusuSpawned && isDead(s.c9sOkkotsuGojo)) {
            s.c9sOkkotsuGojo = null;
            s.c9sKurusu = spawnC9SHostile(s, level, JujutsucraftModEntities.KURUSU_HANA.get(), 0, 4, "kurusu_hana");
            if (s.c9sKurusu != null) {
                applySagaEnemyStats(s.c9sKurusu, -1, -1, 18);
                s.c9sKurusuSpawned = true;
            }
        }
        // A null kurusu counts as gone, so a failed spawn still lets itadori's domain start.
        if (s.c9sKurusuSpawned && !s.c9sYujiDomainUsed && (s.c9sKurusu == null || !s.c9sKurusu.m_6084_())) {
            s.c9sYujiDomainUsed = true;
            if (s.c9sItadori != null && s.c9sItadori.m_6084_()) {
                LockHealthHandler.setLockHealth(s.c9sItadori, false);
                s.c9sYujiLockRemoved = true;
                castSagaSkill(s.c9sItadori, C9S_SKILL_ITADORI_DOMAIN);
            }
        }
        // The chapter ends only after itadori's lock was lifted and he is dead or gone.
        if (s.c9sYujiLockRemoved && isDead(s.c9sItadori)) {
            s.c9sItadori = null;
            s.phase = C9_PHASE_FINAL;
        }
    }

    private static void tickSagaConstraints(StorySession s) {
        ServerPlayer p = s.player;
        // Re-applies Strength at amplifier 29 whenever it is missing or another amplifier has
        // replaced it.
        if (s.c9sStrengthCapped && (!p.m_21023_(MobEffects.f_19600_)
                || p.m_21124_(MobEffects.f_19600_).m_19564_() != 29)) {
            p.m_21195_(MobEffects.f_19600_);
            p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 29, false, false, true), null);
        }
        // While the ban holds, any domain effect on the player is stripped each tick.
        if (s.c9sDomainBanned && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            p.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
        // The first domain effect after the ban lifts is recorded; processSagaTail waits on it for
        // okkotsuGojo.
        if (!s.c9sPlayerDomainUsed && !s.c9sDomainBanned && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            s.c9sPlayerDomainUsed = true;
        }
        // Choso's health lock lifts once, on the first tick the player has a domain effect.
        if (!s.c9sChosoLockRemoved && s.c9sChoso != null && s.c9sChoso.m_6084_() && LockHealthHandler.hasLockHealth(s.c9sChoso) && p.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            LockHealthHandler.setLockHealth(s.c9sChoso, false);
            s.c9sChosoLockRemoved = true;
        }
    }

    /**
     * Every living saga enemy whose friend_num is exactly 1e9 is pointed back at the player each
     * tick. Kashimo, while still an ally, holds the session's number and is skipped.
     */
    private static void sagaRetargetPlayer(StorySession s) {
        if (s.player == null || s.player.m_9236_().f_46443_) return;
        LivingEntity [] enemies = {s.c9sGojo, s.c9sKashimo, s.c9sHiguruma, s.c9sItadori, s.c9sKusakabe, s.c9sChoso, s.c9sIno, s.c9sOkkotsu, s.c9sMaki, s.c9sLarue, s.c9sMiguel, s.c9sTodo, s.c9sOkkotsuGojo, s.c9sKurusu};
        for (LivingEntity enemy : enemies) {
            // friend_num 1e9 marks the saga's hostile side
            if (enemy != null && enemy.m_6084_() && enemy instanceof Mob mob && enemy.getPersistentData().m_128459_("friend_num") == HOSTILE_FRIEND_NUM) {
                if (mob.m_5448_() != s.player) mob.m_6710_(s.player);
            }
        }
    }

    /**
     * Within 24 blocks of okkotsu's box, Rika summons whose OWNER_UUID equals okkotsu's UUID
     * string become hostile and get the saga tag, which stops a second pass over the same summon.
     * Their target is cleared.
     */
    private static void sagaAlignSummonedRika(StorySession s, ServerLevel level) {
        if (s.c9sOkkotsu == null || !s.c9sOkkotsu.m_6084_()) return;
        String ownerUuid = s.c9sOkkotsu.m_20149_();
        if (ownerUuid.isEmpty()) return;
        AABB area = s.c9sOkkotsu.m_20191_().m_82400_(24.0D);
        for (Entity mobEntity : level.m_45976_(Entity.class, area)) {
            boolean rikaEntity = mobEntity instanceof RikaEntity || mobEntity instanceof Rika2Entity;
            if (!rikaEntity || !mobEntity.m_6084_() || mobEntity.getPersistentData().m_128471_("rjjk_c9s_saga_mob")) continue;
            if (!ownerUuid.equals(mobEntity.getPersistentData().m_128461_("OWNER_UUID"))) continue;
            if (mobEntity instanceof Mob summon) {
                setFriendNum(summon, HOSTILE_FRIEND_NUM);
                summon.getPersistentData().m_128379_("rjjk_c9s_saga_mob", true);
                summon.m_6710_(null);
            }
        }
    }

    /**
     * Saves the old Strength amplifier (-1 for none) and base armor in persistent data so
     * restorePlayerStrength can undo them even after a relog, then sets Strength amplifier 29 and
     * base armor 25.
     */
    private static void weakenPlayerStrength(StorySession s) {
        ServerPlayer p = s.player;
        int prevAmp = -1;
        if (p.m_21023_(MobEffects.f_19600_)) prevAmp = p.m_21124_(MobEffects.f_19600_).m_19564_();
        p.getPersistentData().m_128405_("rjjk_c9s_prev_damage_amp", prevAmp);
        double prevArmor = p.m_21051_(Attributes.f_22284_) != null ? p.m_21051_(Attributes.f_22284_).m_22115_() : 0d;
        p.getPersistentData().m_128347_("rjjk_c9s_prev_armor", prevArmor);
        p.getPersistentData().m_128379_("rjjk_c9s_strength_capped", true);
        p.m_21195_(MobEffects.f_19600_);
        p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, 29, false, false, true), null);
        if (p.m_21051_(Attributes.f_22284_) != null) p.m_21051_(Attributes.f_22284_).m_22100_(C9S_PLAYER_ARMOR_CAP);
        s.c9sStrengthCapped = true;
        s.c9sDomainBanned = true;
    }

    /**
     * Lets the player's domain through again; called when larue and miguel spawn.
     */
    private static void releasePlayerDomainBan(StorySession s) { s.c9sDomainBanned = false; }

    /**
     * Runs only when the capped flag is set. The previous amplifier comes back as an endless
     * hidden effect, and -1 means none is given. Base armor is restored and the three keys
     * removed.
     */
    private static void restorePlayerStrength(ServerPlayer p) {
        if (!p.getPersistentData().m_128471_("rjjk_c9s_strength_capped")) return;
        int prevAmp = p.getPersistentData().m_128451_("rjjk_c9s_prev_damage_amp");
        p.m_21195_(MobEffects.f_19600_);
        if (prevAmp >= 0) p.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, prevAmp, false, false, true), null);
        double prevArmor = p.getPersistentData().m_128459_("rjjk_c9s_prev_armor");
        if (p.m_21051_(Attributes.f_22284_) != null) p.m_21051_(Attributes.f_22284_).m_22100_(prevArmor);
        p.getPersistentData().m_128473_("rjjk_c9s_prev_damage_amp");
        p.getPersistentData().m_128473_("rjjk_c9s_prev_armor");
        p.getPersistentData().m_128473_("rjjk_c9s_strength_capped");
    }

    /**
     * Gives the domain effect for the given number of ticks at amplifier 0; null is ignored.
     */
    private static void forceDomainOn(LivingEntity entity, int ticks) {
        if (entity == null) return;
        entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), ticks, 0, false, false, true), null);
    }

    /**
     * Turns the caster toward its current target, then writes the skill id and gives an
     * effectively endless cursed-technique effect.
     */
    private static void castSagaSkill(LivingEntity caster, double skillId) {
        if (caster == null || caster.m_9236_().f_46443_) return;
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        if (target != null && target.m_6084_()) {
            // face the target before casting
            Vec3 diff = target.m_20299_(1F).m_82546_(caster.m_20299_(1F));
            double hor = Math.sqrt(diff.f_82479_ * diff.f_82479_ + diff.f_82481_ * diff.f_82481_);
            // Yaw is atan2(dz, dx) in degrees minus 90: a target straight along +z gives 90 - 90 =
            // 0, one along +x gives -90. Pitch is negative when the target is higher.
            caster.m_146922_((float) (Math.toDegrees(Math.atan2(diff.f_82481_, diff.f_82479_)) - 90f));
            caster.m_146926_(hor > 1.0e-4 ? (float) -Math.toDegrees(Math.atan2(diff.f_82480_, hor)) : 0f);
            // Head yaw is set to the new body yaw.
            caster.m_5616_(caster.m_146908_());
        }
        // ResetCounterProcedure runs before the new skill number is written.
        ResetCounterProcedure.execute(caster);
        caster.getPersistentData().m_128347_("skill", skillId);
        caster.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    /**
     * Spawns at the player's position plus (dx, dz), with a name, the saga tag, friend_num 1e9, a
     * 70-block follow range and persistence, aimed at the player.
     */
    private static LivingEntity spawnC9SHostile(StorySession s, ServerLevel level, EntityType<?> type, double dx, double dz, String name) {
        LivingEntity mob = spawnRaw(level, type, s.player.m_20185_() + dx, s.player.m_20186_(), s.player.m_20189_() + dz);
        if (mob != null) {
            mob.m_6593_(Component.m_237113_(name));
            mob.getPersistentData().m_128379_("rjjk_c9s_saga_mob", true);
            setFriendNum(mob, HOSTILE_FRIEND_NUM);
            AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
            if (follow != null) follow.m_22100_(C9S_AGGRO_DISTANCE);
        }
        if (mob instanceof Mob m) { m.m_21530_(); m.m_6710_(s.player); }
        return mob;
    }

    /**
     * Negative hp or armor means leave that value as it is. Strength level n becomes amplifier n -
     * 1, so 22 gives 21. The fixed-strength flag is always set.
     */
    private static void applySagaEnemyStats(LivingEntity mob, double hp, double armor, int strengthLevel) {
        if (mob == null) return;
        if (hp > 0) setHealthValue(mob, hp);
        if (armor >= 0) {
            AttributeInstance armorAttr = mob.m_21051_(Attributes.f_22284_);
            if (armorAttr != null) armorAttr.m_22100_(armor);
        }
        mob.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
        mob.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strengthLevel - 1, false, false, true), null);
    }

    /**
     * No ring removal here; cleanup handles whatever anchor state remains.
     */
    private static void endShinjuku(StorySession s, ServerLevel level) {
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        putPersisted(s.player, "rjjk_story_chapter9_done", true);
        sendTitle(s.player, "-新宿决战-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    /**
     * Sends each line whose due tick has passed, in queue order, and stops at the first still
     * pending. After resetLineTiming at tick 1000 with three lines, they go out at 1040, 1080 and
     * 1120.
     */
    private static void consumeDueLines(StorySession s, ServerLevel level) {
        long now = level.m_46467_();
        while (!s.lines.isEmpty()) {
            ScheduledLine line = s.lines.peek();
            if (line.due > now) return;
            s.player.m_5661_(s.lines.poll().comp, false);
        }
    }

    /**
     * Call before each batch. Otherwise enqueue continues from an older due tick and lines come
     * out almost at once.
     */
    private static void resetLineTiming(StorySession s) { s.lastLineDue = s.player.m_284548_().m_46467_(); }

    // lines are spaced 40 ticks apart
    private static void enqueue(StorySession s, Component comp) {
        // The due time is the running lastLineDue plus one gap.
        s.lastLineDue += LINE_GAP_TICKS;
        s.lines.add(new ScheduledLine(comp, s.lastLineDue));
    }

    /**
     * Three spirits at x -2, 0 and +2 around megumi. Each targets megumi, and megumi retargets
     * each new spirit, ending on the last.
     */
    private static void spawnSpirits(StorySession s, ServerLevel level) {
        EntityType<?>[] types = {JujutsucraftModEntities.CURSED_SPIRIT_GRADE_313.get(), JujutsucraftModEntities.CURSED_SPIRIT_GRADE_310.get(), JujutsucraftModEntities.CURSED_SPIRIT_GRADE_316.get()};
        for (int i = 0; i < types.length; i++) {
            LivingEntity spirit = spawnRaw(level, types[i], s.megumi.m_20185_() + (i - 1) * 2.0, s.megumi.m_20186_(), s.megumi.m_20189_());
            if (spirit instanceof Mob m && s.megumi != null) m.m_6710_(s.megumi);
            if (spirit instanceof Mob m && s.megumi instanceof Mob mm) mm.m_6710_(m);
            s.spirits.add(spirit);
        }
    }

    /**
     * Gojo spawns two blocks from megumi along z, joins the team and targets spirit2.
     */
    private static void spawnGojo(StorySession s, ServerLevel level) {
        s.gojo = spawn(level, (EntityType<?>) JujutsucraftModEntities.GOJO_SATORU.get(), s.megumi.m_20185_(), s.megumi.m_20186_(), s.megumi.m_20189_() + 2.0);
        if (s.gojo != null && s.teamName != null) {
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83489_(s.teamName);
            if (team != null) sb.m_6546_(s.gojo.m_6302_(), team);
        }
        setFriendNum(s.gojo, s.friendNum);
        // Gojo targets the second curse.
        if (s.gojo instanceof Mob g && s.spirit2 instanceof Mob c) g.m_6710_(c);
    }

    /**
     * Gives an endless hidden Sukuna effect, removes the cooldown effect, then starts possession;
     * the body is pointed at gojo and a line goes straight to chat.
     */
    private static void enterPossession(StorySession s, ServerLevel level) {
        s.player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 0, false, false, true), null);
        if (s.player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get())) s.player.m_21195_(ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player);
        // Sukuna targets Gojo.
        if (s.sukuna instanceof Mob k && s.gojo != null) k.m_6710_(s.gojo);
        s.player.m_5661_(colored("两面宿傩", "不管哪个时代，咒术师都是一样烦人啊。", COLOR_SUKUNA), false);
    }

    /** 按 key 只给一次宿傩手指（记录在持久数据里） */
    private static void giveFingerOnce(ServerPlayer player, String key) {
        if (getPersisted(player, key)) return;
        putPersisted(player, key, true);
        ItemStack stack = new ItemStack(JujutsucraftModItems.SUKUNA_FINGER.get());
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
    }

    private static void endStory(StorySession s, ServerLevel level) {
        // Restores the mob-spawning game rule to the value saved in the session before the barrier
        // and team are torn down; cleanup later writes it again, or keeps spawning off while
        // another story runs.
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        // removeBarrier clears the clamp entry and the ring here, so cleanup later finds borderSet
        // false and skips the ring.
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_prologue_done", true);
        sendTitle(s.player, "-序章-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    private static void endFetalCurseStory(StorySession s, ServerLevel level) {
        // Tidy up the possession if it was on.
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) SukunaPossessionHandler.forceEndPossession(s.player);
        // Removes the Sukuna effect and lifts the body's health lock, and megumi is removed before
        // the shared end steps.
        s.player.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        LockHealthHandler.setLockHealth(s.sukuna, false);
        discardEntity(s.megumi);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        // Grade 3 is awarded once through its persisted flag before the done flag is written.
        grantGrade3Advancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter2_done", true);
        sendTitle(s.player, "-咒胎戴天-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    private static void endFishStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        // Grade 2-semi is awarded once before chapter 3's done flag.
        grantGrade2SemiAdvancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter3_done", true);
        sendTitle(s.player, "-幼鱼与逆罚-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    private static void endKyotoStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter4_done", true);
        sendTitle(s.player, "-京都姐妹学校交流会-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    private static void endBridgeStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        // Grade 1-semi is awarded once before chapter 5's done flag.
        grantGrade1SemiAdvancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter5_done", true);
        sendTitle(s.player, "-起手雷同八十八桥-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    /**
     * Shared teardown for every end, rollback, logout, death and clone.
     */
    private static void cleanup(ServerPlayer player) {
        // Removing first takes this player out of SESSIONS, which the mob-spawning merge below
        // depends on.
        StorySession s = SESSIONS.remove(player.m_20148_());
        // With no live session but saved data, as after a clone before resume, the saved session
        // is rebuilt so its entities and settings can still be undone.
        if (s == null && !player.m_9236_().f_46443_ && player.m_284548_() != null
                && player.getPersistentData().m_128441_("rjjk_story_session")) s = loadSession(player);
        // 内存里没有障壁记录时，从持久数据恢复障壁信息，以便下面清理。
        if (s != null && !player.m_9236_().f_46443_ && player.m_284548_() != null
                && !s.borderSet && player.getPersistentData().m_128441_("rjjk_story_barrier")) loadBarrier(player, s);
        // Everything runs inside try, so the finally block clears the saved state and active flag
        // even if a step throws.
        try {
            if (s != null && !player.m_9236_().f_46443_ && player.m_284548_() != null) {
                // A null anchor means no ring was set up for this session.
                if (s.anchor != null) removeBarrier(player.m_284548_(), s);
                restoreBorder(player.m_284548_(), s);
                // Mob spawning is put back to the value the session recorded once no other story
                // runs; a story still running takes that value over and keeps spawning off.
                for (StorySession o : SESSIONS.values()) o.originalMobSpawning |= s.originalMobSpawning;
                // Example: A records true and turns spawning off; B starts later and records
                // false. When A ends, B's record becomes true and the rule stays off because B is
                // live; when B ends the map is empty and true is written.
                player.m_284548_().m_46469_().m_46170_(GameRules.f_46134_).m_46246_(SESSIONS.isEmpty() && s.originalMobSpawning, player.m_20194_());
                removeFriendlyTeam(player.m_284548_(), s);
                // 清掉所有剧情 NPC / 刷出物
                discardEntity(s.megumi);
                // Every entity field from every chapter is discarded; unused ones are null and
                // skipped.
                discardEntity(s.gojo);
                discardEntity(s.sukuna);
                discardEntity(s.spirit2);
                discardEntity(s.nobara);
                discardEntity(s.spirit01);
                for (LivingEntity e : s.spirits) discardEntity(e);
                for (LivingEntity e : s.wave1) discardEntity(e);
                discardEntity(s.nanami);
                discardEntity(s.junpei);
                discardEntity(s.mahito);
                discardEntity(s.transfigured);
                discardEntity(s.spirit313);
                discardEntity(s.spirit318);
                discardEntity(s.todo);
                discardEntity(s.kurourushi);
                discardEntity(s.hanami);
                for (LivingEntity e : s.kyotoEnemies) discardEntity(e);
                for (LivingEntity e : s.hanamiAllies) discardEntity(e);
                discardEntity(s.nobaraBridge);
                discardEntity(s.fushiguroShibuya);
                discardEntity(s.kechizu);
                discardEntity(s.eso);
                discardEntity(s.fushiguroBridge);
                discardEntity(s.curse22);
                discardEntity(s.awasaka);
                discardEntity(s.shibuyaMegumi);
                discardEntity(s.choso);
                discardEntity(s.naobito); discardEntity(s.nanami6); discardEntity(s.maki);
                discardEntity(s.dagon); discardEntity(s.shibuyaMegumi2); discardEntity(s.tojiBug);
                discardEntity(s.mimiko); discardEntity(s.nanako); discardEntity(s.jogo);
                discardEntity(s.shigemo); discardEntity(s.mahoraga); discardEntity(s.nanamiFarewell);
                discardEntity(s.mahito6); discardEntity(s.todo6);
                for (LivingEntity e : s.c7Enemies) discardEntity(e);
                s.c7Enemies.clear();
                for (LivingEntity e : s.c7Named) discardEntity(e);
                s.c7Named.clear();
                discardEntity(s.c7Mai);
                discardEntity(s.c7Hakari); discardEntity(s.c7Megumi); discardEntity(s.c7Panda);
                discardEntity(s.c7Kirara); discardEntity(s.c7Higuruma);
                discardEntity(s.c8Dhruv); discardEntity(s.c8Kuro); discardEntity(s.c8Uro); discardEntity(s.c8Ryu);
                discardEntity(s.c8Kashimo); discardEntity(s.c8Kamo); discardEntity(s.c8Naoya);
                discardEntity(s.c8Megumi); discardEntity(s.c8Hana); discardEntity(s.c8Yorozu);
                discardEntity(s.c8SukunaFh); discardEntity(s.c8Gojo); discardEntity(s.c8Kenjaku);
                discardEntity(s.c9SukunaFh); discardEntity(s.c9Mahoraga); discardEntity(s.c9Gojo);
                discardEntity(s.c9Itadori); discardEntity(s.c9Okita);
                discardEntity(s.c9sGojo); discardEntity(s.c9sKashimo); discardEntity(s.c9sHiguruma);
                discardEntity(s.c9sItadori); discardEntity(s.c9sKusakabe); discardEntity(s.c9sChoso);
                discardEntity(s.c9sIno); discardEntity(s.c9sOkkotsu); discardEntity(s.c9sMaki);
                discardEntity(s.c9sLarue); discardEntity(s.c9sMiguel); discardEntity(s.c9sTodo);
                discardEntity(s.c9sOkkotsuGojo); discardEntity(s.c9sKurusu);
                // 宿傩附身状态不能带出剧情
                if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) SukunaPossessionHandler.forceEndPossession(s.player);
                // Possession is ended before health is unlocked, the player unfrozen and
                // friend_num written back.
                LockHealthHandler.setLockHealth(player, false);
                setPlayerNoMove(player, false);
                // Writes back the friend_num the session recorded, and gives the player's stored
                // entities the same value.
                player.getPersistentData().m_128347_("friend_num", s.originalPlayerFriendNum);
                alignStoredCursesFriendNum(player, s.originalPlayerFriendNum);
                // Does nothing unless the Shinjuku strength cap flag is set.
                restorePlayerStrength(player);
            }
        } finally {
            // Always drop the saved session and the active flag.
            clearSavedSession(player);
            // The active flag is cleared last, whatever happened above.
            player.getPersistentData().m_128379_("rjjk_story_active", false);
        }
    }

    /**
     * The player leaves the team (a non-member error is ignored), then the team is deleted.
     * teamName is nulled so a second call does nothing.
     */
    private static void removeFriendlyTeam(ServerLevel level, StorySession s) {
        if (s.teamName == null) return;
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83489_(s.teamName);
        if (team != null) {
            try { sb.m_6519_(s.player.m_6302_(), team); } catch (IllegalStateException ignored) {}
            sb.m_83475_(team);
        }
        s.teamName = null;
    }

    /**
     * Removes the entity without a death; null and dead entities are skipped.
     */
    private static void discardEntity(LivingEntity e) {
        if (e != null && e.m_6084_()) e.m_146870_();
    }

    /** 向玩家发送剧情标题 */
    private static void sendTitle(ServerPlayer player, String title, int ticks) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new StoryTitlePacket(title, ticks));
    }

    private static void clearOtherLiving(ServerLevel level, ServerPlayer player) {
        // Removes hostile and leftover story mobs within the barrier radius around the player, at
        // any height; pets, villagers and animals are kept.
        AABB arena = new AABB(player.m_20185_() - BARRIER_RADIUS, level.m_141937_(), player.m_20189_() - BARRIER_RADIUS,
                player.m_20185_() + BARRIER_RADIUS, level.m_151558_(), player.m_20189_() + BARRIER_RADIUS);
        // Players are never removed.
        for (LivingEntity living : level.m_45976_(LivingEntity.class, arena))
            if (!(living instanceof Player) && (living instanceof Enemy || isStoryMob(living))) living.m_146870_();
    }

    // ====== Anchor barrier ======
    private static void buildBarrier(ServerLevel level, StorySession s) {
        // The air check leaves existing blocks inside the ring outline untouched.
        if (s.anchor == null) return;
        // 只在空气格放玻璃，不动已有方块。
        for (BlockPos pos : barrierRing(s.anchor)) {
            // Flag 2 sends the change to clients without neighbour updates.
            if (level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
        }
        // borderSet tells removeBarrier there is a ring to take down.
        s.borderSet = true;
        // The world border settings are recorded so restoreBorder can write them back in cleanup.
        captureBorder(level, s);
        // The radius stored here is the same BARRIER_RADIUS used by barrierRing and
        // containStoryMobs, so spawn clamping and the glass ring agree.
        ACTIVE_BARRIERS.put(level, new BarrierInfo(s.anchor.m_123341_(), s.anchor.m_123343_(), BARRIER_RADIUS));
        // Marks the ring in persistent data for loadBarrier and cleanup.
        persistBarrier(s);
    }

    /**
     * The level's clamp entry is removed first, even when this session never built a ring.
     */
    private static void removeBarrier(ServerLevel level, StorySession s) {
        ACTIVE_BARRIERS.remove(level);
        if (!s.borderSet || s.anchor == null) return;
        // 只拆掉环上的玻璃。
        for (BlockPos pos : barrierRing(s.anchor)) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50375_))
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
        // A full-height sweep over the same square then clears the block type at every y,
        // including above and below the ring band.
        removeBarrierAround(level, s.anchor.m_123341_(), s.anchor.m_123343_(), BARRIER_RADIUS);
        s.borderSet = false;
    }

    /** 记录障壁起建前的世界边界 */
    private static void captureBorder(ServerLevel level, StorySession s) {
        // Reads centre, size, warning and damage settings from the level's world border.
        WorldBorder wb = level.m_6857_();
        s.borderCenterX = wb.m_6347_(); s.borderCenterZ = wb.m_6345_(); s.borderSize = wb.m_61959_();
        s.borderWarningBlocks = wb.m_61968_(); s.borderWarningTime = wb.m_61967_();
        s.borderDamagePerBlock = wb.m_61965_(); s.borderDamageSafeZone = wb.m_61964_();
        s.borderCaptured = true;
    }

    private static void restoreBorder(ServerLevel level, StorySession s) {
        // Restores once; the flag stops a second restore.
        if (!s.borderCaptured) return;
        WorldBorder wb = level.m_6857_();
        wb.m_61949_(s.borderCenterX, s.borderCenterZ); wb.m_61917_(s.borderSize);
        wb.m_61952_(s.borderWarningBlocks); wb.m_61944_(s.borderWarningTime);
        wb.m_61947_(s.borderDamagePerBlock); wb.m_61939_(s.borderDamageSafeZone);
        s.borderCaptured = false;
    }

    /** 把跑出半径 25 方形障壁环的剧情生物拉回环内（向内缩 2 格）。 */
    private static void containStoryMobs(ServerLevel level, StorySession s) {
        // Scans every entity in the level, not only this session's.
        if (s.anchor == null || level.f_46443_) return;
        int r = BARRIER_RADIUS, m = r - BARRIER_SPAWN_MARGIN;
        for (Entity e : level.m_8583_()) {
            if (e instanceof LivingEntity le && le.m_6084_() && le.getPersistentData().m_128471_("rjjk_story_mob")) {
                // Inside the 25-block square nothing happens. Anchor (100, 64, 100) with a mob at
                // (140, 90, 95): dx 40 is out, x clamps to 123, z stays 95, y stays 90 inside [54,
                // 124], and the mob is moved to (123, 90, 95).
                double dx = le.m_20185_() - s.anchor.m_123341_(), dz = le.m_20189_() - s.anchor.m_123343_();
                if (Math.abs(dx) <= r && Math.abs(dz) <= r) continue;
                // A mob closer to another session's anchor in the same level is left for that
                // session.
                if (nearerOtherSession(level, s, le, dx, dz)) continue;
                double tx = Math.max(s.anchor.m_123341_() - m, Math.min(s.anchor.m_123341_() + m, le.m_20185_()));
                double tz = Math.max(s.anchor.m_123343_() - m, Math.min(s.anchor.m_123343_() + m, le.m_20189_()));
                double ty = Math.max(s.anchor.m_123342_() - BARRIER_BELOW, Math.min(s.anchor.m_123342_() + BARRIER_ABOVE, le.m_20186_()));
                le.m_6021_(tx, ty, tz);
            }
        }
    }

    /**
     * Compares squared horizontal distances; on a tie the mob stays with s.
     */
    private static boolean nearerOtherSession(ServerLevel level, StorySession s, LivingEntity le, double dx, double dz) {
        double own = dx * dx + dz * dz;
        for (StorySession o : SESSIONS.values()) {
            if (o == s || o.anchor == null || o.player.m_284548_() != level) continue;
            double ox = le.m_20185_() - o.anchor.m_123341_(), oz = le.m_20189_() - o.anchor.m_123343_();
            if (ox * ox + oz * oz < own) return true;
        }
        return false;
    }

    /** anchor 周围半径 r 的方形四边上的方块，y∈[anchorY-10, anchorY+60] */
    private static List<BlockPos> barrierRing(BlockPos anchor) {
        // Four sides per layer for i from -r to r give 204 positions, with corners listed twice;
        // over 71 layers that is 14,484 entries.
        List<BlockPos> out = new ArrayList<>();
        int r = BARRIER_RADIUS;
        int yFrom = anchor.m_123342_() - BARRIER_BELOW;
        int yTo = anchor.m_123342_() + BARRIER_ABOVE;
        for (int y = yFrom; y <= yTo; y++) {
            for (int i = -r; i <= r; i++) {
                out.add(new BlockPos(anchor.m_123341_() + r, y, anchor.m_123343_() + i));
                out.add(new BlockPos(anchor.m_123341_() - r, y, anchor.m_123343_() + i));
                out.add(new BlockPos(anchor.m_123341_() + i, y, anchor.m_123343_() + r));
                out.add(new BlockPos(anchor.m_123341_() + i, y, anchor.m_123343_() - r));
            }
        }
        return out;
    }

    /**
     * spawnRaw plus persistence, so the mob does not despawn.
     */
    private static LivingEntity spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        LivingEntity e = spawnRaw(level, type, x, y, z);
        if (e instanceof Mob m) m.m_21530_();
        return e;
    }

    private static LivingEntity spawnRaw(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        // 剧情刷怪不许刷到障壁环外
        BarrierInfo b = ACTIVE_BARRIERS.get(level);
        // Clamps to whichever ring the level has, so a spawn asked for at z + 30 lands at anchor z
        // + 23.
        if (b != null) {
            int m = b.radius - BARRIER_SPAWN_MARGIN;
            x = Math.max(b.anchorX - m, Math.min(b.anchorX + m, x));
            z = Math.max(b.anchorZ - m, Math.min(b.anchorZ + m, z));
        }
        // An entity that is not living is never added to the level, and null is returned.
        Entity e = type.m_20615_(level);
        if (e == null) return null;
        e.m_7678_(x, y, z, 0.0F, 0.0F);
        if (e instanceof LivingEntity living) {
            // AI is switched on, the story tag set and follow range 60 applied before the entity
            // joins the level.
            if (living instanceof Mob m) m.m_21557_(false);
            living.getPersistentData().m_128379_("rjjk_story_mob", true);
            AttributeInstance fa = living.m_21051_(Attributes.f_22277_);
            if (fa != null) fa.m_22100_(STORY_AGGRO_DISTANCE);
            level.m_7967_(living);
            return living;
        }
        return null;
    }

    /** 是否带有剧情生物标记 */
    public static boolean isStoryMob(LivingEntity e) {
        // Tag check for other handlers; null is not a story mob.
        return e != null && e.getPersistentData().m_128471_("rjjk_story_mob");
    }

    /** 剧情锁定距离：默认 60，C9 的特殊剧情生物更远。 */
    public static double storyLockDistance(Entity e) {
        // The Gojo-side boss flag is checked before the saga flag; anything else, null included,
        // gets 60.
        if (e != null) {
            CompoundTag pd = e.getPersistentData();
            if (pd.m_128471_("rjjk_c9_highspec_sukuna")) return C9G_AGGRO_DISTANCE;
            if (pd.m_128471_("rjjk_c9s_saga_mob")) return C9S_AGGRO_DISTANCE;
        }
        return STORY_AGGRO_DISTANCE;
    }

    /**
     * An empty list counts as all dead.
     */
    private static boolean allDead(List<LivingEntity> list) {
        for (LivingEntity e : list) if (e != null && e.m_6084_()) return false;
        return true;
    }

    /**
     * Null counts as dead.
     */
    private static boolean isDead(LivingEntity e) {
        return e == null || !e.m_6084_();
    }

    /**
     * No megumi counts as low health. With 20 max health the threshold is 8.
     */
    private static boolean megumiLowHp(StorySession s) {
        if (s.megumi == null || !s.megumi.m_6084_()) return true;
        return s.megumi.m_21223_() < s.megumi.m_21233_() * 0.4f;
    }

    /**
     * Eight spirits: three grade 319 at n 0 to 2, four grade 315 at n 0 to 3, one grade 31 at n 0.
     */
    private static void spawnWave1(StorySession s, ServerLevel level) {
        LivingEntity[] allies = {s.megumi, s.nobara};
        for (int n = 0; n < 3; n++)
            spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_319.get(), n, allies);
        for (int n = 0; n < 4; n++)
            spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_315.get(), n, allies);
        spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.get(), 0, allies);
    }

    /**
     * x offset is (n - 1) * 3, so n 0 to 3 give -3, 0, 3 and 6, all six blocks ahead. The target
     * is the first living ally, megumi before nobara.
     */
    private static void spawnWave1Of(StorySession s, ServerLevel level,
                                     EntityType<?> type, int n, LivingEntity[] allies) {
        double spread = (n - 1) * 3.0;
        LivingEntity e = spawnRaw(level, type,
                s.player.m_20185_() + spread, s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (e instanceof Mob mob) {
            mob.m_21530_();
            for (LivingEntity ally : allies) {
                if (ally != null && ally.m_6084_()) {
                    mob.m_6710_(ally);
                    break;
                }
            }
        }
        s.wave1.add(e);
    }

    /**
     * Six blocks ahead, persistent, aimed at megumi if alive.
     */
    private static void spawnSpirit01(StorySession s, ServerLevel level) {
        s.spirit01 = spawn(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (s.spirit01 instanceof Mob mob && s.megumi != null && s.megumi.m_6084_())
            mob.m_6710_(s.megumi);
    }

    /**
     * Like enterPossession but at amplifier 1, with a health-locked body that joins the team and
     * targets spirit01.
     */
    private static void enterFetalCursePossession(StorySession s, ServerLevel level) {
        s.player.m_147215_(new MobEffectInstance(
                JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 1, false, false, true), null);
        if (s.player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()))
            s.player.m_21195_(ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player);
        LockHealthHandler.setLockHealth(s.sukuna, true);
        if (s.sukuna != null && s.teamName != null) {
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83489_(s.teamName);
            if (team != null) sb.m_6546_(s.sukuna.m_6302_(), team);
        }
        if (s.sukuna instanceof Mob mob && s.spirit01 != null)
            mob.m_6710_(s.spirit01);
        s.player.m_5661_(colored("两面宿傩",
                "既然你选择了我，那就让我来替你收拾这些杂鱼。", COLOR_SUKUNA), false);
    }

    /**
     * Once-only: the persisted flag is checked and set first, then the criterion is awarded if the
     * server and the advancement exist.
     */
    private static void grantGrade4Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade4_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade4_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE4_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_4_0");
    }

    /**
     * Same once-only pattern for grade 3.
     */
    private static void grantGrade3Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade3_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade3_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE3_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_3_0");
    }

    /**
     * Same once-only pattern for grade 2-semi.
     */
    private static void grantGrade2SemiAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade2semi_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade2semi_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE2SEMI_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_2_semi_0");
    }

    /**
     * Same once-only pattern for grade 2.
     */
    private static void grantGrade2Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade2_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade2_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE2_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_2_0");
    }

    /**
     * Same once-only pattern for grade 1-semi.
     */
    private static void grantGrade1SemiAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade1semi_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade1semi_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE1SEMI_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_1_semi_0");
    }

    /**
     * Builds "name：text" with a full-width colon, coloured with the given RGB value.
     */
    private static Component colored(String name, String text, int color) {
        return Component.m_237113_(name + "：" + text)
                .m_130938_(s -> s.m_178520_(color));
    }

    // Stable per-player faction number derived from the player's UUID
    private static double storyFriendNum(ServerPlayer player) {
        // XORs the UUID halves, takes the remainder by 100,000,000 and its absolute value, then
        // adds 1, giving 1 to 100,000,000. Example: h = -250,000,007 gives -50,000,007, then
        // 50,000,007, then 50,000,008. abs after the remainder cannot overflow.
        long h = player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits();
        return (double) (Math.abs(h % 100_000_000L) + 1);
    }

    /**
     * Returns quietly when there is no server or the dimension is not loaded.
     */
    private static void alignStoredCursesFriendNum(ServerPlayer player, double friendNum) {
        if (player.m_20194_() == null) return;
        ServerLevel dim = player.m_20194_().m_129880_(CURSE_MANIPULATION_DIMENSION);
        if (dim == null) return;
        String owner = player.m_20149_();
        for (Entity stored : dim.m_8583_()) {
            CompoundTag data = stored.getPersistentData();
            // Matches OWNER_UUID against the player's UUID string and sets both friend_num and
            // friend_num_worker.
            if (owner.equals(data.m_128461_("OWNER_UUID"))) {
                data.m_128347_("friend_num", friendNum);
                data.m_128347_("friend_num_worker", friendNum);
            }
        }
    }

    private static void setFriendNum(LivingEntity e, double num) {
        if (e != null) e.getPersistentData().m_128347_("friend_num", num);
    }

    /**
     * Creates the team with friendly fire off, adds the player, computes friend_num and keeps the
     * player's old value for cleanup.
     */
    private static void initFaction(StorySession s, ServerLevel level) {
        s.teamName = "rjjk_story_" + s.player.m_20148_().toString().substring(0, 8);
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83492_(s.teamName);
        team.m_83355_(false);
        sb.m_6546_(s.player.m_6302_(), team);

        s.friendNum = storyFriendNum(s.player);
        s.originalPlayerFriendNum = s.player.getPersistentData().m_128459_("friend_num");
        s.player.getPersistentData().m_128347_("friend_num", s.friendNum);
        alignStoredCursesFriendNum(s.player, s.friendNum);
    }

    /**
     * Spawn with persistence, then join the team and take the session friend_num.
     */
    private static LivingEntity spawnAlly(StorySession s, ServerLevel level,
                                           EntityType<?> type,
                                           double x, double y, double z) {
        LivingEntity e = spawn(level, type, x, y, z);
        addAllyToTeam(s, level, e);
        return e;
    }

    /**
     * The team join is skipped when no team exists, but friend_num is always set.
     */
    private static void addAllyToTeam(StorySession s, ServerLevel level, LivingEntity e) {
        if (e == null) return;
        if (s.teamName != null) {
            PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
            if (team != null) level.m_6188_().m_6546_(e.m_6302_(), team);
        }
        setFriendNum(e, s.friendNum);
    }

    /**
     * Example: 300 sets the max health base to 300 and current health to 300.
     */
    private static void setHealthValue(LivingEntity e, double maxHealth) {
        if (e == null) return;
        AttributeInstance attr = e.m_21051_(Attributes.f_22276_);
        if (attr != null) attr.m_22100_(maxHealth);
        e.m_21153_((float) maxHealth);
    }

    /**
     * Dead or null counts as below any ratio. Example: max 300 and ratio 0.6 means below 180.
     */
    private static boolean hpBelow(LivingEntity e, float ratio) {
        if (e == null || !e.m_6084_()) return true;
        return e.m_21223_() < e.m_21233_() * ratio;
    }

    /**
     * A non-member error when leaving the team is ignored; the entity becomes hostile (1e9) either
     * way.
     */
    private static void removeAllyFromTeam(StorySession s, ServerLevel level, LivingEntity e) {
        if (e == null || s.teamName == null) return;
        PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
        if (team != null) {
            try {
                level.m_6188_().m_6519_(e.m_6302_(), team);
            } catch (IllegalStateException ignored) {}
        }
        setFriendNum(e, HOSTILE_FRIEND_NUM);
    }

    /**
     * Points the ally at the target; the session argument is not read.
     */
    private static void lockAlliesOn(StorySession s, LivingEntity ally, LivingEntity target) {
        if (ally instanceof Mob mob && target != null) mob.m_6710_(target);
    }

    /**
     * Turns off the mob's AI, freezing it in place.
     */
    private static void setNoMove(LivingEntity e) {
        if (e instanceof Mob mob) mob.m_21557_(true);
    }

    /**
     * Speed is saved only when none is saved yet, so freezing twice keeps the first value.
     * Example: 0.1 saved and speed set to 0; unfreezing sets 0.1 back and removes the key.
     */
    private static void setPlayerNoMove(ServerPlayer player, boolean frozen) {
        if (player == null) return;
        player.getPersistentData().m_128379_("rjjk_frozen", frozen);
        AttributeInstance attrs = player.m_21051_(Attributes.f_22279_);
        if (attrs == null) return;
        if (frozen) {
            if (!player.getPersistentData().m_128441_("rjjk_frozen_speed"))
                player.getPersistentData().m_128347_("rjjk_frozen_speed", attrs.m_22115_());
            attrs.m_22100_(0.0);
        } else {
            if (player.getPersistentData().m_128441_("rjjk_frozen_speed")) {
                attrs.m_22100_(player.getPersistentData().m_128459_("rjjk_frozen_speed"));
                player.getPersistentData().m_128473_("rjjk_frozen_speed");
            }
        }
    }

    /**
     * Read every tick by onPlayerTick.
     */
    private static boolean isPlayerFrozen(ServerPlayer player) {
        return player.getPersistentData().m_128471_("rjjk_frozen");
    }

    /**
     * Sets the technique variable to 21, then runs the finger procedure count times at the
     * player's position.
     */
    private static void eatSukunaFingers(ServerPlayer player, int count) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> vars.PlayerCurseTechnique = 21); // eaten as Itadori, Sukuna's vessel
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < count; i++) {
            SukunaFingerFoodEatenProcedure.execute(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }
    }

    /**
     * Skips if the player is already possessed; otherwise clears the cooldown, starts possession
     * with 15, and gives the body the team, friend_num and jogo as target.
     */
    private static void enterShibuyaPossession(StorySession s, ServerLevel level) {
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) return;
        if (s.player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()))
            s.player.m_21195_(ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player, 15);
        if (s.sukuna != null && s.teamName != null) {
            PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
            if (team != null) level.m_6188_().m_6546_(s.sukuna.m_6302_(), team);
        }
        if (s.sukuna instanceof Mob mob) {
            setFriendNum(s.sukuna, s.friendNum);
            if (s.jogo != null) mob.m_6710_(s.jogo);
        }
    }

    private static void grantGrade1Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade1_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade1_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE1_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_1_0");
    }

    /**
     * Possession is ended and the Shibuya entities removed before the shared end steps; the grade
     * 1 grant does nothing if already awarded.
     */
    private static void endShibuyaStory(StorySession s, ServerLevel level) {
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed"))
            SukunaPossessionHandler.forceEndPossession(s.player);
        LockHealthHandler.setLockHealth(s.player, false);
        discardEntity(s.curse22);
        discardEntity(s.awasaka);
        discardEntity(s.shibuyaMegumi);
        discardEntity(s.choso);
        discardEntity(s.naobito);
        discardEntity(s.nanami6);
        discardEntity(s.maki);
        discardEntity(s.dagon);
        discardEntity(s.shibuyaMegumi2);

        discardEntity(s.tojiBug);
        discardEntity(s.mimiko);
        discardEntity(s.nanako);

        discardEntity(s.jogo);
        discardEntity(s.shigemo);
        discardEntity(s.mahoraga);
        discardEntity(s.nanamiFarewell);
        discardEntity(s.mahito6);
        discardEntity(s.todo6);
        level.m_46469_().m_46170_(GameRules.f_46134_)
                .m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        grantGrade1Advancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter6_done", true);
        sendTitle(s.player, "-涉谷事变-结束", TITLE_TICKS);
        cleanup(s.player);
    }

    private static void spawnKyotoEnemies(StorySession s, ServerLevel level) {
        EntityType<?>[] types = {
                JujutsucraftModEntities.MIWA_KASUMI.get(),
                JujutsucraftModEntities.MECHAMARU.get(),
                JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                JujutsucraftsModEntities.ZENIN_MAI.get()
        };
        for (int i = 0; i < types.length; i++) {
            LivingEntity e = spawnRaw(level, types[i],
                    s.player.m_20185_() + (i - 1) * 3.0, s.player.m_20186_(), s.player.m_20189_() + 6.0);
            if (e instanceof Mob mob) {
                mob.m_21530_();
                LivingEntity target = (i % 2 == 0) ? s.player : s.todo;
                if (target != null) mob.m_6710_(target);
            }
            s.kyotoEnemies.add(e);
        }
    }

    /**
     * Hanami spawns six blocks ahead; four allies spawn two blocks ahead on the same spot, all
     * aimed at hanami.
     */
    private static void spawnHanamiAndAllies(StorySession s, ServerLevel level) {
        s.hanami = spawnRaw(level, JujutsucraftModEntities.HANAMI.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (s.hanami instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(s.player);
        }

        EntityType<?>[] allies = {
                JujutsucraftModEntities.ZENIN_MAKI.get(),
                JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                JujutsucraftModEntities.INUMAKI_TOGE.get(),
                JujutsucraftModEntities.TODO_AOI.get()
        };
        for (EntityType<?> t : allies) {
            LivingEntity a = spawnAlly(s, level, t,
                    s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2.0);
            if (a instanceof Mob allyMob && s.hanami != null)
                allyMob.m_6710_(s.hanami);
            s.hanamiAllies.add(a);
        }
    }

    /**
     * Only living entities are written; a dead one's key is not updated.
     */
    private static void saveEntityRef(CompoundTag tag, String key, LivingEntity e) {
        if (e != null && e.m_6084_())
            tag.m_128362_(key, e.m_20148_());
    }

    /**
     * Stored as compounds holding an "id" UUID; nothing is written when no entry is alive.
     */
    private static void saveEntityListRef(CompoundTag tag, String key, List<LivingEntity> list) {
        if (list == null || list.isEmpty()) return;
        ListTag entries = new ListTag();
        for (LivingEntity e : list) {
            if (e != null && e.m_6084_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", e.m_20148_());
                entries.add(entry);
            }
        }
        if (!entries.isEmpty()) tag.m_128365_(key, entries);
    }

    /**
     * Looks up a loaded entity by UUID. Not loaded, not living or bad data all give null, which
     * the phases treat as dead.
     */
    private static LivingEntity findEntity(ServerLevel level, CompoundTag tag, String key) {
        if (!tag.m_128441_(key)) return null;
        try {
            Entity e = level.m_8791_(tag.m_128342_(key));
            return e instanceof LivingEntity le ? le : null;
        } catch (Exception ex) { return null; }
    }

    /**
     * Type 10 reads the list as compound tags; entries that fail are skipped.
     */
    private static List<LivingEntity> findEntityList(ServerLevel level, CompoundTag tag, String key) {
        List<LivingEntity> result = new ArrayList<>();
        if (!tag.m_128441_(key)) return result;
        ListTag lt = tag.m_128437_(key, 10);
        for (int i = 0; i < lt.size(); i++) {
            CompoundTag t = lt.m_128728_(i);
            try {
                Entity e = level.m_8791_(t.m_128342_("id"));
                if (e instanceof LivingEntity le) result.add(le);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Written every tick from process. The existing compound is reused and put back, so a key not
     * written this tick, such as the ref of an entity that has died, keeps its earlier value.
     */
    private static void saveSession(StorySession s) {
        ServerPlayer player = s.player;
        CompoundTag pd = player.getPersistentData();
        CompoundTag tag = pd.m_128469_("rjjk_story_session");
        tag.m_128405_("chapter", s.chapter);
        tag.m_128405_("phase", s.phase);
        if (s.anchor != null) {
            tag.m_128405_("anchorX", s.anchor.m_123341_());
            tag.m_128405_("anchorY", s.anchor.m_123342_());
            tag.m_128405_("anchorZ", s.anchor.m_123343_());
        }
        // The recorded mob-spawning value is saved so cleanup after a relog can still restore it.
        tag.m_128379_("mobSpawning", s.originalMobSpawning);
        tag.m_128379_("borderCaptured", s.borderCaptured);
        if (s.borderCaptured) {
            tag.m_128347_("borderCenterX", s.borderCenterX);
            tag.m_128347_("borderCenterZ", s.borderCenterZ);
            tag.m_128347_("borderSize", s.borderSize);
            tag.m_128405_("borderWarningBlocks", s.borderWarningBlocks);
            tag.m_128405_("borderWarningTime", s.borderWarningTime);
            tag.m_128347_("borderDamagePerBlock", s.borderDamagePerBlock);
            tag.m_128347_("borderDamageSafeZone", s.borderDamageSafeZone);
        }
        tag.m_128405_("waitTicks", s.waitTicks);
        tag.m_128347_("friendNum", s.friendNum);
        tag.m_128347_("origFriendNum", s.originalPlayerFriendNum);
        if (s.teamName != null) tag.m_128359_("teamName", s.teamName);

        // entities
        saveEntityRef(tag, "megumi", s.megumi);
        saveEntityRef(tag, "gojo", s.gojo);
        saveEntityRef(tag, "sukuna", s.sukuna);
        saveEntityRef(tag, "spirit2", s.spirit2);
        saveEntityRef(tag, "nobara", s.nobara);
        saveEntityRef(tag, "spirit01", s.spirit01);
        saveEntityRef(tag, "nanami", s.nanami);
        saveEntityRef(tag, "junpei", s.junpei);
        saveEntityRef(tag, "mahito", s.mahito);
        saveEntityRef(tag, "transfigured", s.transfigured);
        saveEntityRef(tag, "spirit313", s.spirit313);
        saveEntityRef(tag, "spirit318", s.spirit318);
        saveEntityRef(tag, "todo", s.todo);
        saveEntityRef(tag, "kurourushi", s.kurourushi);
        saveEntityRef(tag, "hanami", s.hanami);
        saveEntityRef(tag, "nobaraBridge", s.nobaraBridge);
        saveEntityRef(tag, "fushiguroShibuya", s.fushiguroShibuya);
        saveEntityRef(tag, "kechizu", s.kechizu);
        saveEntityRef(tag, "eso", s.eso);
        saveEntityRef(tag, "fushiguroBridge", s.fushiguroBridge);
        saveEntityRef(tag, "curse22", s.curse22);
        saveEntityRef(tag, "awasaka", s.awasaka);
        saveEntityRef(tag, "shibuyaMegumi", s.shibuyaMegumi);
        saveEntityRef(tag, "choso", s.choso);
        saveEntityRef(tag, "naobito", s.naobito);
        saveEntityRef(tag, "nanami6", s.nanami6);
        saveEntityRef(tag, "maki", s.maki);
        saveEntityRef(tag, "dagon", s.dagon);
        saveEntityRef(tag, "shibuyaMegumi2", s.shibuyaMegumi2);
        saveEntityRef(tag, "tojiBug", s.tojiBug);
        saveEntityRef(tag, "mimiko", s.mimiko);
        saveEntityRef(tag, "nanako", s.nanako);
        saveEntityRef(tag, "jogo", s.jogo);
        saveEntityRef(tag, "shigemo", s.shigemo);
        saveEntityRef(tag, "mahoraga", s.mahoraga);
        saveEntityRef(tag, "nanamiFarewell", s.nanamiFarewell);
        saveEntityRef(tag, "mahito6", s.mahito6);
        saveEntityRef(tag, "todo6", s.todo6);
        saveEntityRef(tag, "c7Hakari", s.c7Hakari);
        saveEntityRef(tag, "c7Megumi", s.c7Megumi);
        saveEntityRef(tag, "c7Panda", s.c7Panda);
        saveEntityRef(tag, "c7Kirara", s.c7Kirara);
        saveEntityRef(tag, "c7Higuruma", s.c7Higuruma);
        saveEntityListRef(tag, "c7Enemies", s.c7Enemies);
        saveEntityListRef(tag, "c7Named", s.c7Named);
        saveEntityRef(tag, "c8Dhruv", s.c8Dhruv);
        saveEntityRef(tag, "c8Kuro", s.c8Kuro);
        saveEntityRef(tag, "c8Uro", s.c8Uro);
        saveEntityRef(tag, "c8Ryu", s.c8Ryu);
        saveEntityRef(tag, "c8Kashimo", s.c8Kashimo);
        saveEntityRef(tag, "c8Kamo", s.c8Kamo);
        saveEntityRef(tag, "c8Naoya", s.c8Naoya);
        saveEntityRef(tag, "c8Megumi", s.c8Megumi);
        saveEntityRef(tag, "c8Hana", s.c8Hana);
        saveEntityRef(tag, "c8Yorozu", s.c8Yorozu);
        saveEntityRef(tag, "c8SukunaFh", s.c8SukunaFh);
        saveEntityRef(tag, "c8Gojo", s.c8Gojo);
        saveEntityRef(tag, "c8Kenjaku", s.c8Kenjaku);
        saveEntityRef(tag, "c9SukunaFh", s.c9SukunaFh);
        saveEntityRef(tag, "c9Mahoraga", s.c9Mahoraga);
        saveEntityRef(tag, "c9Gojo", s.c9Gojo);
        saveEntityRef(tag, "c9Itadori", s.c9Itadori);
        saveEntityRef(tag, "c9Okita", s.c9Okita);
        saveEntityRef(tag, "c9sGojo", s.c9sGojo);
        saveEntityRef(tag, "c9sKashimo", s.c9sKashimo);
        saveEntityRef(tag, "c9sHiguruma", s.c9sHiguruma);
        saveEntityRef(tag, "c9sItadori", s.c9sItadori);
        saveEntityRef(tag, "c9sKusakabe", s.c9sKusakabe);
        saveEntityRef(tag, "c9sChoso", s.c9sChoso);
        saveEntityRef(tag, "c9sIno", s.c9sIno);
        saveEntityRef(tag, "c9sOkkotsu", s.c9sOkkotsu);
        saveEntityRef(tag, "c9sMaki", s.c9sMaki);
        saveEntityRef(tag, "c9sLarue", s.c9sLarue);
        saveEntityRef(tag, "c9sMiguel", s.c9sMiguel);
        saveEntityRef(tag, "c9sTodo", s.c9sTodo);
        saveEntityRef(tag, "c9sOkkotsuGojo", s.c9sOkkotsuGojo);
        saveEntityRef(tag, "c9sKurusu", s.c9sKurusu);
        tag.m_128379_("c9sStrengthCapped", s.c9sStrengthCapped);
        tag.m_128379_("c9sDomainBanned", s.c9sDomainBanned);
        tag.m_128379_("c9sGojoCloseLinesShown", s.c9sGojoCloseLinesShown);
        tag.m_128379_("c9sKashimoFriendDone", s.c9sKashimoFriendDone);
        tag.m_128379_("c9sKashimoEnemy", s.c9sKashimoEnemy);
        tag.m_128379_("c9sHigurumaDomainGiven", s.c9sHigurumaDomainGiven);
        tag.m_128379_("c9sHigurumaDomainSeen", s.c9sHigurumaDomainSeen);
        tag.m_128379_("c9sTrioSpawned", s.c9sTrioSpawned);
        tag.m_128379_("c9sOkkotsuSpawned", s.c9sOkkotsuSpawned);
        tag.m_128379_("c9sMakiSpawned", s.c9sMakiSpawned);
        tag.m_128379_("c9sLarueSpawned", s.c9sLarueSpawned);
        tag.m_128379_("c9sTodoSpawned", s.c9sTodoSpawned);
        tag.m_128379_("c9sOkkotsuGojoSpawned", s.c9sOkkotsuGojoSpawned);
        tag.m_128379_("c9sKurusuSpawned", s.c9sKurusuSpawned);
        tag.m_128379_("c9sYujiDomainUsed", s.c9sYujiDomainUsed);
        tag.m_128379_("c9sPlayerDomainUsed", s.c9sPlayerDomainUsed);
        tag.m_128379_("c9sYujiLockRemoved", s.c9sYujiLockRemoved);
        tag.m_128379_("c9sChosoLockRemoved", s.c9sChosoLockRemoved);
        tag.m_128379_("c9MahoragaSpawned", s.c9MahoragaSpawned);
        tag.m_128379_("c8NaoyaSpecial", s.c8NaoyaSpecial);
        tag.m_128379_("c8YorozuHostileSpawned", s.c8YorozuHostileSpawned);
        tag.m_128405_("c8TfStep", s.c8TfStep);
        saveEntityListRef(tag, "wave1", s.wave1);
        saveEntityListRef(tag, "spirits", s.spirits);
        saveEntityListRef(tag, "kyotoEnemies", s.kyotoEnemies);
        saveEntityListRef(tag, "hanamiAllies", s.hanamiAllies);

        tag.m_128379_("mahitoDomainUsed", s.mahitoDomainUsed);
        tag.m_128379_("chosoEnemy", s.chosoEnemy);
        tag.m_128379_("dagonMegumiSpawned", s.dagonMegumiSpawned);
        tag.m_128379_("dagonTojiSpawned", s.dagonTojiSpawned);
        tag.m_128379_("mahitoTodoSpawned", s.mahitoTodoSpawned);
        tag.m_128379_("sukunaDomainCleared", s.sukunaDomainCleared);
        tag.m_128379_("fingersGiven1", s.fingersGiven1);
        tag.m_128379_("fingersGiven10", s.fingersGiven10);
        // lastLineDue is saved so a resumed batch keeps its spacing.
        tag.m_128356_("lastLineDue", s.lastLineDue);

        // scheduled lines, stored as JSON text with their absolute due time
        ListTag lines = new ListTag();
        // Each line is stored as JSON text with its absolute due tick; after a relog, every line
        // whose tick has passed goes out on the first tick.
        for (ScheduledLine ln : s.lines) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("text", Component.Serializer.m_130703_(ln.comp));
            t.m_128356_("due", ln.due);
            lines.add(t);
        }
        // An empty queue removes the key, so loadSession finds no lines.
        if (!lines.isEmpty()) tag.m_128365_("lines", lines); else tag.m_128473_("lines");
        pd.m_128365_("rjjk_story_session", tag);
    }

    /**
     * Per-player story state. Fields are grouped by chapter; fields a chapter never uses stay null
     * and are skipped by saving and cleanup.
     */
    private static class StorySession {
        final ServerPlayer player;
        int chapter = CHAPTER_PROLOGUE;
        /**
         * 0 until a start method sets the first phase.
         */
        int phase = 0;
        BlockPos anchor;                 // spawn point of the story area
        /**
         * Recorded at construction and again in each start method, before spawning is turned off.
         */
        boolean originalMobSpawning;

        // story border
        boolean borderSet;               // set by loadBarrier when a saved barrier exists
        /**
         * Set by captureBorder; restoreBorder in cleanup writes the values back and clears it.
         */
        boolean borderCaptured;          // border data were captured (so they can be reapplied on resume)
        double borderCenterX, borderCenterZ;  // story border centre
        double borderSize;               // story border diameter (blocks)
        int borderWarningBlocks;
        int borderWarningTime;
        double borderDamagePerBlock;
        double borderDamageSafeZone;
        /**
         * Counts down in onPlayerTick; saveSession does not store it.
         */
        int containCooldown;

        String teamName;                 // story team the player is put on
        double originalPlayerFriendNum;
        double friendNum;
        LivingEntity megumi, gojo, sukuna;
        LivingEntity spirit2, nobara, spirit01;
        final List<LivingEntity> wave1 = new ArrayList<>();
        final List<LivingEntity> spirits = new ArrayList<>();
        /**
         * General timer used by many phases; a phase sets it to 0 before waiting on it.
         */
        int waitTicks;
        boolean fingersGiven1, fingersGiven10;

        LivingEntity nanami, junpei;
        LivingEntity mahito;

        // episode 2
        LivingEntity transfigured;
        LivingEntity spirit313, spirit318;
        boolean mahitoDomainUsed;
        LivingEntity todo;
        LivingEntity kurourushi;
        LivingEntity hanami;

        // episode 3
        final List<LivingEntity> kyotoEnemies = new ArrayList<>();
        final List<LivingEntity> hanamiAllies = new ArrayList<>();
        LivingEntity nobaraBridge;
        LivingEntity fushiguroShibuya;
        LivingEntity kechizu;
        LivingEntity eso;
        LivingEntity fushiguroBridge;
        // episode 4
        LivingEntity curse22;
        LivingEntity awasaka;
        LivingEntity shibuyaMegumi;
        // episode 5
        LivingEntity choso;
        LivingEntity naobito;
        LivingEntity nanami6;
        LivingEntity maki;
        LivingEntity dagon;
        LivingEntity shibuyaMegumi2;

        // episode 6
        LivingEntity tojiBug;
        LivingEntity mimiko, nanako;
        LivingEntity jogo;
        LivingEntity shigemo;
        LivingEntity mahoraga;
        LivingEntity nanamiFarewell;
        LivingEntity mahito6;
        LivingEntity todo6;
        final List<LivingEntity> c7Enemies = new ArrayList<>();
        final List<LivingEntity> c7Named = new ArrayList<>();
        boolean c7NamedSpawned;
        LivingEntity c7Mai, c7Hakari, c7Megumi, c7Panda, c7Kirara, c7Higuruma; // chapter 7
        LivingEntity c8Dhruv, c8Kuro, c8Uro, c8Ryu, c8Kashimo, c8Kamo, c8Naoya; // chapter 8
        LivingEntity c8Megumi, c8Hana, c8Yorozu;
        LivingEntity c8SukunaFh, c8Gojo, c8Kenjaku;
        boolean c8NaoyaSpecial;
        boolean c8YorozuHostileSpawned;
        int c8TfStep;
        LivingEntity c9SukunaFh, c9Mahoraga;      // chapter 9
        boolean c9MahoragaSpawned;
        LivingEntity c9Gojo, c9Itadori, c9Okita;
        LivingEntity c9sGojo, c9sKashimo, c9sHiguruma, c9sItadori, c9sKusakabe, c9sChoso, c9sIno,
                c9sOkkotsu, c9sMaki, c9sLarue, c9sMiguel, c9sTodo, c9sOkkotsuGojo, c9sKurusu; // chapter 9 shinjuku
        boolean c9sGojoCloseLinesShown;
        boolean c9sKashimoFriendDone, c9sKashimoEnemy;
        boolean c9sHigurumaDomainGiven, c9sHigurumaDomainSeen;
        boolean c9sHigurumaDomainGone;
        boolean c9sTrioSpawned, c9sOkkotsuSpawned, c9sMakiSpawned, c9sLarueSpawned;
        boolean c9sStrengthCapped, c9sDomainBanned, c9sYujiLockRemoved;
        boolean c9sTodoSpawned, c9sOkkotsuGojoSpawned, c9sOkkotsuGojoDomainSeen, c9sKurusuSpawned;
        boolean c9sYujiDomainUsed, c9sPlayerDomainUsed, c9sChosoLockRemoved;
        boolean chosoEnemy;
        boolean dagonMegumiSpawned;
        boolean dagonTojiSpawned;
        boolean mahitoTodoSpawned;
        boolean sukunaDomainCleared;

        /**
         * Queue in due order; consumeDueLines reads from the head.
         */
        final Deque<ScheduledLine> lines = new ArrayDeque<>();
        long lastLineDue;
        /**
         * Reads mob spawning from the player's current level.
         */
        StorySession(ServerPlayer p) {
            player = p;
            originalMobSpawning = p.m_284548_().m_46469_().m_46170_(GameRules.f_46134_).m_46223_();
        }
    }

    // Rebuild a session from the player's persistent data after a relog.
    private static StorySession loadSession(ServerPlayer player) {
        CompoundTag pd = player.getPersistentData();
        CompoundTag t = pd.m_128469_("rjjk_story_session");
        // A missing or empty tag means there is nothing to resume.
        if (t.m_128456_()) return null;
        ServerLevel lvl = player.m_284548_();
        if (lvl == null) return null;
        StorySession s = new StorySession(player);
        // Missing ints read as 0.
        s.chapter = t.m_128451_("chapter");
        s.phase = t.m_128451_("phase");
        if (t.m_128441_("anchorX")) s.anchor = new BlockPos(t.m_128451_("anchorX"), t.m_128451_("anchorY"), t.m_128451_("anchorZ"));
        s.originalMobSpawning = t.m_128471_("mobSpawning");
        s.borderCaptured = t.m_128471_("borderCaptured");
        if (s.borderCaptured) {
            s.borderCenterX = t.m_128459_("borderCenterX");
            s.borderCenterZ = t.m_128459_("borderCenterZ");
            s.borderSize = t.m_128459_("borderSize");
            s.borderWarningBlocks = t.m_128451_("borderWarningBlocks");
            s.borderWarningTime = t.m_128451_("borderWarningTime");
            s.borderDamagePerBlock = t.m_128459_("borderDamagePerBlock");
            s.borderDamageSafeZone = t.m_128459_("borderDamageSafeZone");
        }
        s.waitTicks = t.m_128451_("waitTicks");
        s.friendNum = t.m_128459_("friendNum");
        s.originalPlayerFriendNum = t.m_128459_("origFriendNum");
        if (t.m_128441_("teamName")) s.teamName = t.m_128461_("teamName");
        // An entity comes back only if it is loaded now; otherwise the field stays null.
        s.megumi = findEntity(lvl, t, "megumi");
        s.gojo = findEntity(lvl, t, "gojo");
        s.sukuna = findEntity(lvl, t, "sukuna");
        s.spirit2 = findEntity(lvl, t, "spirit2");
        s.nobara = findEntity(lvl, t, "nobara");
        s.spirit01 = findEntity(lvl, t, "spirit01");
        s.nanami = findEntity(lvl, t, "nanami");
        s.junpei = findEntity(lvl, t, "junpei");
        s.mahito = findEntity(lvl, t, "mahito");
        s.transfigured = findEntity(lvl, t, "transfigured");
        s.spirit313 = findEntity(lvl, t, "spirit313");
        s.spirit318 = findEntity(lvl, t, "spirit318");
        s.todo = findEntity(lvl, t, "todo");
        s.kurourushi = findEntity(lvl, t, "kurourushi");
        s.hanami = findEntity(lvl, t, "hanami");
        s.nobaraBridge = findEntity(lvl, t, "nobaraBridge");
        s.fushiguroShibuya = findEntity(lvl, t, "fushiguroShibuya");
        s.kechizu = findEntity(lvl, t, "kechizu");
        s.eso = findEntity(lvl, t, "eso");
        s.fushiguroBridge = findEntity(lvl, t, "fushiguroBridge");
        s.curse22 = findEntity(lvl, t, "curse22");
        s.awasaka = findEntity(lvl, t, "awasaka");
        s.shibuyaMegumi = findEntity(lvl, t, "shibuyaMegumi");
        s.choso = findEntity(lvl, t, "choso");
        s.naobito = findEntity(lvl, t, "naobito");
        s.nanami6 = findEntity(lvl, t, "nanami6");
        s.maki = findEntity(lvl, t, "maki");
        s.dagon = findEntity(lvl, t, "dagon");
        s.shibuyaMegumi2 = findEntity(lvl, t, "shibuyaMegumi2");
        s.tojiBug = findEntity(lvl, t, "tojiBug");
        s.mimiko = findEntity(lvl, t, "mimiko");
        s.nanako = findEntity(lvl, t, "nanako");
        s.jogo = findEntity(lvl, t, "jogo");
        s.shigemo = findEntity(lvl, t, "shigemo");
        s.mahoraga = findEntity(lvl, t, "mahoraga");
        s.nanamiFarewell = findEntity(lvl, t, "nanamiFarewell");
        s.mahito6 = findEntity(lvl, t, "mahito6");
        s.todo6 = findEntity(lvl, t, "todo6");
        s.c7Hakari = findEntity(lvl, t, "c7Hakari");
        s.c7Megumi = findEntity(lvl, t, "c7Megumi");
        s.c7Panda = findEntity(lvl, t, "c7Panda");
        s.c7Kirara = findEntity(lvl, t, "c7Kirara");
        s.c7Higuruma = findEntity(lvl, t, "c7Higuruma");
        s.c7Enemies.addAll(findEntityList(lvl, t, "c7Enemies"));
        s.c7Named.addAll(findEntityList(lvl, t, "c7Named"));
        s.c8Dhruv = findEntity(lvl, t, "c8Dhruv");
        s.c8Kuro = findEntity(lvl, t, "c8Kuro");
        s.c8Uro = findEntity(lvl, t, "c8Uro");
        s.c8Ryu = findEntity(lvl, t, "c8Ryu");
        s.c8Kashimo = findEntity(lvl, t, "c8Kashimo");
        s.c8Kamo = findEntity(lvl, t, "c8Kamo");
        s.c8Naoya = findEntity(lvl, t, "c8Naoya");
        s.c8Megumi = findEntity(lvl, t, "c8Megumi");
        s.c8Hana = findEntity(lvl, t, "c8Hana");
        s.c8Yorozu = findEntity(lvl, t, "c8Yorozu");
        s.c8SukunaFh = findEntity(lvl, t, "c8SukunaFh");
        s.c8Gojo = findEntity(lvl, t, "c8Gojo");
        s.c8Kenjaku = findEntity(lvl, t, "c8Kenjaku");
        s.c9SukunaFh = findEntity(lvl, t, "c9SukunaFh");
        s.c9Mahoraga = findEntity(lvl, t, "c9Mahoraga");
        s.c9Gojo = findEntity(lvl, t, "c9Gojo");
        s.c9Itadori = findEntity(lvl, t, "c9Itadori");
        s.c9Okita = findEntity(lvl, t, "c9Okita");
        s.c9sGojo = findEntity(lvl, t, "c9sGojo");
        s.c9sKashimo = findEntity(lvl, t, "c9sKashimo");
        s.c9sHiguruma = findEntity(lvl, t, "c9sHiguruma");
        s.c9sItadori = findEntity(lvl, t, "c9sItadori");
        s.c9sKusakabe = findEntity(lvl, t, "c9sKusakabe");
        s.c9sChoso = findEntity(lvl, t, "c9sChoso");
        s.c9sIno = findEntity(lvl, t, "c9sIno");
        s.c9sOkkotsu = findEntity(lvl, t, "c9sOkkotsu");
        s.c9sMaki = findEntity(lvl, t, "c9sMaki");
        s.c9sLarue = findEntity(lvl, t, "c9sLarue");
        s.c9sMiguel = findEntity(lvl, t, "c9sMiguel");
        s.c9sTodo = findEntity(lvl, t, "c9sTodo");
        s.c9sOkkotsuGojo = findEntity(lvl, t, "c9sOkkotsuGojo");
        s.c9sKurusu = findEntity(lvl, t, "c9sKurusu");
        s.c9sStrengthCapped = t.m_128471_("c9sStrengthCapped");
        s.c9sDomainBanned = t.m_128471_("c9sDomainBanned");
        s.c9sGojoCloseLinesShown = t.m_128471_("c9sGojoCloseLinesShown");
        s.c9sKashimoFriendDone = t.m_128471_("c9sKashimoFriendDone");
        s.c9sKashimoEnemy = t.m_128471_("c9sKashimoEnemy");
        s.c9sHigurumaDomainGiven = t.m_128471_("c9sHigurumaDomainGiven");
        s.c9sHigurumaDomainSeen = t.m_128471_("c9sHigurumaDomainSeen");
        s.c9sTrioSpawned = t.m_128471_("c9sTrioSpawned");
        s.c9sOkkotsuSpawned = t.m_128471_("c9sOkkotsuSpawned");
        s.c9sMakiSpawned = t.m_128471_("c9sMakiSpawned");
        s.c9sLarueSpawned = t.m_128471_("c9sLarueSpawned");
        s.c9sTodoSpawned = t.m_128471_("c9sTodoSpawned");
        s.c9sOkkotsuGojoSpawned = t.m_128471_("c9sOkkotsuGojoSpawned");
        s.c9sKurusuSpawned = t.m_128471_("c9sKurusuSpawned");
        s.c9sYujiDomainUsed = t.m_128471_("c9sYujiDomainUsed");
        s.c9sPlayerDomainUsed = t.m_128471_("c9sPlayerDomainUsed");
        s.c9sYujiLockRemoved = t.m_128471_("c9sYujiLockRemoved");
        s.c9sChosoLockRemoved = t.m_128471_("c9sChosoLockRemoved");
        s.c9MahoragaSpawned = t.m_128471_("c9MahoragaSpawned");
        s.c8NaoyaSpecial = t.m_128471_("c8NaoyaSpecial");
        s.c8YorozuHostileSpawned = t.m_128471_("c8YorozuHostileSpawned");
        s.c8TfStep = t.m_128451_("c8TfStep");
        s.wave1.addAll(findEntityList(lvl, t, "wave1"));
        s.spirits.addAll(findEntityList(lvl, t, "spirits"));
        s.kyotoEnemies.addAll(findEntityList(lvl, t, "kyotoEnemies"));
        s.hanamiAllies.addAll(findEntityList(lvl, t, "hanamiAllies"));
        s.mahitoDomainUsed = t.m_128471_("mahitoDomainUsed");
        s.chosoEnemy = t.m_128471_("chosoEnemy");
        s.dagonMegumiSpawned = t.m_128471_("dagonMegumiSpawned");
        s.dagonTojiSpawned = t.m_128471_("dagonTojiSpawned");
        s.mahitoTodoSpawned = t.m_128471_("mahitoTodoSpawned");
        s.sukunaDomainCleared = t.m_128471_("sukunaDomainCleared");
        s.fingersGiven1 = t.m_128471_("fingersGiven1");
        s.fingersGiven10 = t.m_128471_("fingersGiven10");
        // Restored so new lines queued without resetLineTiming continue from the saved tick.
        s.lastLineDue = t.m_128454_("lastLineDue");
        if (t.m_128441_("lines")) {
            ListTag ll = t.m_128437_("lines", 10);
            for (int i = 0; i < ll.size(); i++) {
                CompoundTag line = ll.m_128728_(i);
                try {
                    // A line that fails to parse is skipped.
                    Component c = Component.Serializer.m_130701_(line.m_128461_("text"));
                    if (c != null) s.lines.add(new ScheduledLine(c, line.m_128454_("due")));
                } catch (Exception ignored) {}
            }
        }
        return s;
    }

    // On relog, silently resume an active story session.
    private static void tryResumeStory(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        CompoundTag pd = player.getPersistentData();
        // Only a player whose active flag survived has a story to resume.
        if (!pd.m_128471_("rjjk_story_active")) return;
        // A session already live in this server run is left alone.
        if (SESSIONS.containsKey(player.m_20148_())) return;     // already live in this server run
        StorySession s = loadSession(player);
        if (s == null) {                                          // no usable session - end the run cleanly
            clearSavedSession(player);
            pd.m_128379_("rjjk_story_active", false);
            return;
        }
        // The session goes live before the faction and the clamp are reapplied.
        SESSIONS.put(player.m_20148_(), s);
        // restore the story team and friend_num after rejoining
        reapplyFactionOnResume(s, player.m_284548_());
        // rebuild the barrier area if one was saved
        loadBarrier(player, s);
        player.m_5661_(Component.m_237115_("message.rjjk.story_resumed"), false);
    }

    // Restore the story faction state on relog.
    private static void reapplyFactionOnResume(StorySession s, ServerLevel level) {
        ServerScoreboard sb = level.m_6188_();
        // re-attach the player to the story team (the team is recreated if the server forgot it).
        if (s.teamName != null) {
            PlayerTeam team = sb.m_83489_(s.teamName);
            // The team is recreated with friendly fire off when the scoreboard no longer has it.
            if (team == null) { team = sb.m_83492_(s.teamName); team.m_83355_(false); }
            try { sb.m_6546_(s.player.m_6302_(), team); } catch (IllegalStateException ignored) { }
        }
        // 0 means no faction was set, as in the Gojo-side Shinjuku branch.
        if (s.friendNum != 0) s.player.getPersistentData().m_128347_("friend_num", s.friendNum);
    }

    private static void clearSavedSession(ServerPlayer player) {
        // Drops both the session and the ring marker.
        player.getPersistentData().m_128473_("rjjk_story_session");
        player.getPersistentData().m_128473_("rjjk_story_barrier");
    }

    // Mark the story barrier as active in the player's persistent data so it survives disconnects.
    private static void persistBarrier(StorySession s) {
        // An empty compound serves as the marker.
        s.player.getPersistentData().m_128365_("rjjk_story_barrier", new CompoundTag());
    }

    // Rebuild a persisted barrier around the session anchor.
    private static void loadBarrier(ServerPlayer player, StorySession s) {
        // Sets borderSet and restores the clamp entry; the ring blocks are not placed again.
        if (!player.getPersistentData().m_128441_("rjjk_story_barrier")) return;
        s.borderSet = true;
        if (s.anchor != null && player.m_284548_() != null) {
            ACTIVE_BARRIERS.put(player.m_284548_(), new BarrierInfo(s.anchor.m_123341_(), s.anchor.m_123343_(), BARRIER_RADIUS));
        }
    }

}
