/*
 * Runs a scripted villain story for one player per session on the server side. start builds a
 * Session, each end-of-tick for that player moves it through a fixed chain of phases, and success
 * or any exit path tears it down. Each session spawns story characters near the player, keeps them
 * aimed at the player, and moves on when the right ones die or a countdown runs out. Sessions live
 * in a shared map keyed by player UUID, and all of them share one mob-spawning game rule. Setup
 * also builds a block wall, a scoreboard team and a friend_num value, which cleanup undoes; death
 * (outside the final exchange fight), logout and clone end a session early.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class VillainStoryHandler {

    /**
     * Only these two chapter ids are accepted by start; any other value is ignored.
     */
    public static final int CHAPTER_EXCHANGE = 1;
    public static final int CHAPTER_SHIBUYA = 2;
    /**
     * Boolean key that spawnAt writes into every spawned story mob's persistent data; it is
     * public, so code outside this class can read it.
     */
    public static final String VILLAIN_MOB_KEY = "rjjk_villain_mob";
    /**
     * Boolean key set on a Mahoraga once its size modifier is added, so an entity reused by a
     * later session is not scaled twice.
     */
    private static final String MAHORAGA_SCALE_KEY = "rjjk_villain_mahoraga_scaled";
    /**
     * Active sessions by player UUID. An entry exists from start until cleanup, and its presence
     * alone blocks a second start and lets onPlayerTick drive the story.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Spawning-rule value from before the first concurrent session; it is written only when the
     * map holds exactly one session.
     */
    private static boolean savedDoMobSpawning = true;
    /**
     * Used both as the hold time of every title and as the intro delay before the first spawn.
     */
    private static final int TITLE_TICKS = 80;
    /**
     * friend_num given to hostile story mobs; storyFriendNum never reaches it, because its values
     * top out at 100,000,000.
     */
    private static final double HOSTILE_FRIEND_NUM = 1_000_000_000D;
    private static final double AGGRO_RANGE = 60D;
    /**
     * Ticks for both Gojo's seal effects and the Shibuya opening phase, so the effects run out at
     * about the time he is removed.
     */
    private static final int SHIBUYA_GOJO_SEAL_TICKS = 1200;
    /**
     * Ticks the player has to kill Mahoraga before Sukuna appears.
     */
    private static final int MAHORAGA_TIME_LIMIT = 7200;
    /**
     * Ticks after Sukuna arrives before the chapter ends in success regardless.
     */
    private static final int SUKUNA_END_TICKS = 300;

    /**
     * Half-width of the square wall: each side sits 25 blocks from the anchor, running from 10
     * below to 60 above it.
     */
    private static final int BARRIER_RADIUS = 25;
    private static final int BARRIER_BELOW = 10;
    private static final int BARRIER_ABOVE = 60;

    /**
     * Values for Session.phase, which process switches on: 0 is shared, 1 to 4 belong to the
     * exchange chapter and 11 to 15 to Shibuya.
     */
    private static final int P_INTRO = 0;
    private static final int P_EX_KAMO_INUMAKI = 1;
    private static final int P_EX_MAKI = 2;
    private static final int P_EX_TODO_ITADORI = 3;
    private static final int P_EX_GOJO = 4;
    private static final int P_SH_GOJO = 11;
    private static final int P_SH_KUSAKABE_PANDA = 12;
    private static final int P_SH_GROUP = 13;
    private static final int P_SH_MAHORAGA = 14;
    private static final int P_SH_SUKUNA_END = 15;

    private VillainStoryHandler() {}

    /**
     * The session is put into SESSIONS before initStage runs, because initStage counts the map to
     * decide whether it is the first session. If setup throws, cleanup undoes whatever part was
     * already done.
     */
    public static void start(ServerPlayer player, int chapterId) {
        // Nothing happens for a null player or when the player's level has f_46443_ set.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        if (chapterId != CHAPTER_EXCHANGE && chapterId != CHAPTER_SHIBUYA) {
            return;
        }
        // A player who already has a running session only gets a message; the existing session is
        // left untouched.
        if (SESSIONS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("反派路线剧情已在进行中。"), true);
            return;
        }
        Session session = new Session(player, player.m_284548_(), chapterId);
        SESSIONS.put(player.m_20148_(), session);
        try {
            initStage(session);
        } catch (Exception e) {
            RealisticJujutsuKaisen.LOGGER.error("反派路线初始化出错, 清理会话", e);
            cleanup(session);
        }
    }

    private static void initStage(Session session) {
        ServerLevel level = session.level;
        // The first rule is set to false for the whole server while any session runs; its earlier
        // value is saved by the first session and restored in cleanup when the last one ends.
        if (SESSIONS.size() == 1) {
            savedDoMobSpawning = level.m_46469_().m_46207_(GameRules.f_46134_);
        }
        level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, session.player.m_20194_());
        // The anchor is the player's block position at start. Both the wall and its removal are
        // computed from it, so it must stay fixed for the session.
        session.anchor = session.player.m_20183_();
        buildBarrier(level, session);
        // The name is the prefix plus the first eight characters of the UUID string; for example,
        // a UUID beginning 123e4567- gives rjjk_villain_123e4567.
        session.teamName = "rjjk_villain_" + session.player.m_20148_().toString().substring(0, 8);
        ServerScoreboard scoreboard = level.m_6188_();
        PlayerTeam team = scoreboard.m_83492_(session.teamName);
        team.m_83355_(false);
        // The player joins a fresh team that spawnFriendly later adds allies to;
        // removeFriendlyTeam deletes it.
        scoreboard.m_6546_(session.player.m_6302_(), team);
        // For the run, the player's friend_num is replaced by the per-player story value, and the
        // old value is kept for cleanup to write back. Friendly mobs get this same value, hostile
        // ones get HOSTILE_FRIEND_NUM.
        session.friendNum = storyFriendNum(session.player);
        session.originalPlayerFriendNum = session.player.getPersistentData().m_128459_("friend_num");
        session.player.getPersistentData().m_128347_("friend_num", session.friendNum);
        sendTitle(session.player, session.chapter == CHAPTER_EXCHANGE ? "-交流会-" : "-涉谷篇-", TITLE_TICKS);
        // The intro waits for ticks to count down from TITLE_TICKS while the chapter title is
        // shown.
        session.phase = P_INTRO;
        session.ticks = TITLE_TICKS;
    }

    /**
     * Acts only at the END phase, so each tick is counted once. Players on a level with f_46443_
     * set and players without a session are skipped. Any exception ends the session through
     * cleanup instead of repeating on every tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().f_46443_) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        try {
            process(session);
        } catch (Exception e) {
            RealisticJujutsuKaisen.LOGGER.error("反派路线推进出错, 清理会话", e);
            cleanup(session);
        }
    }

    /**
     * Runs one step of the phase machine. Each phase re-aims its live characters at the player and
     * checks its exit condition; on exit it spawns the next group, sets phase and, for timed
     * phases, sets ticks. isDead treats null as dead, so a spawn that returned null lets the story
     * move on.
     */
    private static void process(Session session) {
        switch (session.phase) {
            case P_INTRO -> {
                // Post-decrement countdown: starting from 80, the check passes while ticks is 80
                // down to 1. On the 81st call ticks is 0, the check fails, ticks ends at -1 and
                // the chapter branch runs.
                if (session.ticks-- > 0) {
                    break;
                }
                if (session.chapter == CHAPTER_EXCHANGE) {
                    spawnExchangeWave1(session);
                    session.phase = P_EX_KAMO_INUMAKI;
                } else {
                    spawnShibuyaGojo(session);
                    session.ticks = SHIBUYA_GOJO_SEAL_TICKS;
                    session.phase = P_SH_GOJO;
                }
            }

            case P_EX_KAMO_INUMAKI -> {
                retarget(session, session.kamo);
                retarget(session, session.inumaki);
                // Maki joins as soon as either of the first two falls
                if (isDead(session.kamo) || isDead(session.inumaki)) {
                    spawnMaki(session);
                    session.phase = P_EX_MAKI;
                }
            }

            case P_EX_MAKI -> {
                retarget(session, session.kamo);
                retarget(session, session.inumaki);
                retarget(session, session.maki);
                // All three must be down, including any survivor of the first wave.
                if (isDead(session.kamo) && isDead(session.inumaki) && isDead(session.maki)) {
                    spawnExchangeWave2(session);
                    session.phase = P_EX_TODO_ITADORI;
                }
            }

            case P_EX_TODO_ITADORI -> {
                retarget(session, session.todo);
                retarget(session, session.itadori);
                retarget(session, session.megumi);
                if (isDead(session.todo) && isDead(session.itadori)) {
                    spawnExchangeGojo(session);
                    session.phase = P_EX_GOJO;
                }
            }

            case P_EX_GOJO -> {
                retarget(session, session.gojo);
                if (isDead(session.gojo)) {
                    success(session);
                }
            }

            case P_SH_GOJO -> {
                retarget(session, session.gojo);
                // Short-circuit: once Gojo is dead the counter is not touched. Otherwise, from
                // 1200 the timer fires on the 1201st call. In both cases any living Gojo is
                // removed before Kusakabe and Panda appear.
                if (isDead(session.gojo) || session.ticks-- <= 0) {
                    discard(session.gojo);
                    spawnKusakabePanda(session);
                    session.phase = P_SH_KUSAKABE_PANDA;
                }
            }

            case P_SH_KUSAKABE_PANDA -> {
                retarget(session, session.kusakabe);
                retarget(session, session.panda);
                if (isDead(session.kusakabe) && isDead(session.panda)) {
                    spawnShibuyaGroup(session);
                    session.phase = P_SH_GROUP;
                }
            }

            case P_SH_GROUP -> {
                retarget(session, session.nanami);
                retarget(session, session.naobito);
                retarget(session, session.maki);
                retarget(session, session.megumi);
                // Only Megumi's death advances the phase; Nanami, Naobito and Maki stay in the
                // world until cleanup discards them.
                if (isDead(session.megumi)) {
                    spawnMahoragaOrToji(session);
                    session.ticks = MAHORAGA_TIME_LIMIT;
                    session.phase = P_SH_MAHORAGA;
                }
            }

            case P_SH_MAHORAGA -> {
                retarget(session, session.mahoraga);
                // tojiBug stays null when a fresh Mahoraga was spawned; retarget ignores null.
                retarget(session, session.tojiBug);
                // Killing Mahoraga wins outright. Otherwise, once 7200 ticks run out, Sukuna is
                // spawned and the final phase begins.
                if (isDead(session.mahoraga)) {
                    success(session);
                } else if (session.ticks-- <= 0) {
                    spawnSukuna(session);
                    session.ticks = SUKUNA_END_TICKS;
                    session.phase = P_SH_SUKUNA_END;
                }
            }

            case P_SH_SUKUNA_END -> {
                // Sukuna's state is never checked; after 300 more ticks the chapter succeeds
                // whatever happens to him.
                if (session.ticks-- <= 0) {
                    success(session);
                }
            }

            // Unknown phases do nothing, so the session just idles.
            default -> {}
        }
    }

    /**
     * Forward offsets put characters 6 blocks ahead of the player, 6 behind, or at the player's
     * own position for 0.
     */
    private static void spawnExchangeWave1(Session session) {
        session.kamo = spawnHostile(session, JujutsucraftModEntities.KAMO_NORITOSHI.get(), 6, "加茂宪纪");
        session.inumaki = spawnHostile(session, JujutsucraftModEntities.INUMAKI_TOGE.get(), -6, "狗卷棘");
    }

    private static void spawnMaki(Session session) {
        session.maki = spawnHostile(session, JujutsucraftModEntities.ZENIN_MAKI.get(), 6, "禅院真希");
        // Colours are packed as red<<16 | green<<8 | blue; for example, 0xFF, 0xFF, 0xFF gives
        // 0xFFFFFF.
        speak(session.player, "禅院真希", "嘁，你是谁。", 0xCF << 16 | 0xD8 << 8 | 0xDC);
    }

    private static void spawnExchangeWave2(Session session) {
        session.todo = spawnHostile(session, JujutsucraftModEntities.TODO_AOI.get(), 6, "东堂葵");
        session.itadori = spawnHostile(session, JujutsucraftModEntities.ITADORI_YUJI.get(), -6, "虎杖悠仁");
        session.megumi = spawnHostile(session, JujutsucraftModEntities.FUSHIGURO_MEGUMI.get(), 0, "伏黑惠");
        // Hanami is the only ally: it is spawned with the player's friend_num and added to the
        // player's team.
        spawnFriendly(session, JujutsucraftModEntities.HANAMI.get(), 0, "特级咒灵花御");
        speak(session.player, "东堂葵", "能行吗？虎杖！！", 0xE6 << 16 | 0x7E << 8 | 0x22);
        speak(session.player, "虎杖悠仁", "当然！！", 0xFF << 16 | 0xFF << 8 | 0xFF);
    }

    private static void spawnExchangeGojo(Session session) {
        session.gojo = spawnHostile(session, JujutsucraftModEntities.GOJO_SATORU.get(), 6, "五条悟");
        speak(session.player, "五条悟", "来晚了吗，既然如此你们也留下来吧。", 0x4D << 16 | 0xA6 << 8 | 0xFF);
    }

    private static void spawnShibuyaGojo(Session session) {
        // The player is given a PRISON_REALM item before Gojo appears.
        session.player.m_150109_().m_36054_(new ItemStack(JujutsucraftsModItems.PRISON_REALM.get()));
        session.gojo = spawnHostile(session, JujutsucraftModEntities.GOJO_SATORU.get(), 6, "五条悟");
        if (session.gojo != null) {
            // Gojo gets three effects, each lasting SHIBUYA_GOJO_SEAL_TICKS, with amplifiers 99, 0
            // and 1 as written. They are applied only if the spawn produced an entity.
            session.gojo.m_147215_(new MobEffectInstance(MobEffects.f_19597_, SHIBUYA_GOJO_SEAL_TICKS, 99,
                    false, false, true), null);
            session.gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(),
                    SHIBUYA_GOJO_SEAL_TICKS, 0, false, false, true), null);
            session.gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                    SHIBUYA_GOJO_SEAL_TICKS, 1, false, false, true), null);
        }
        speak(session.player, "罂索", "狱门疆需要的，是你脑内的一分钟。", 0x4D << 16 | 0xA6 << 8 | 0xFF);
    }

    private static void spawnKusakabePanda(Session session) {
        session.kusakabe = spawnHostile(session, JujutsucraftModEntities.KUSAKABE_ATSUYA.get(), 6, "日下部笃也");
        session.panda = spawnHostile(session, JujutsucraftModEntities.PANDA_NORMAL.get(), -6, "熊猫");
        speak(session.player, "熊猫", "是敌人吗？", 0xFF << 16 | 0xFF << 8 | 0xFF);
        speak(session.player, "日下部笃也", "现在逃走还来得及吗......", 0xFF << 16 | 0xFF << 8 | 0xFF);
    }

    private static void spawnShibuyaGroup(Session session) {
        session.nanami = spawnHostile(session, JujutsucraftModEntities.NANAMI_KENTO.get(), 6, "七海建人");
        session.naobito = spawnHostile(session, JujutsucraftModEntities.ZENIN_NAOBITO.get(), -6, "禅院直毘人");
        session.maki = spawnHostile(session, JujutsucraftModEntities.ZENIN_MAKI.get(), 0, "禅院真希");
        session.megumi = spawnHostile(session, JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(), 0, "伏黑惠");
        speak(session.player, "禅院直毘人", "居然还有这种级别的敌人在，早知道把我的咒具带来了。",
                0xFF << 16 | 0xFF << 8 | 0xFF);
    }

    /**
     * If a living Mahoraga is already near the player, it is reused and Toji is spawned as well;
     * otherwise a new Mahoraga is spawned. A reused Mahoraga is never added to session.mobs, so
     * cleanup leaves it in the world.
     */
    private static void spawnMahoragaOrToji(Session session) {
        LivingEntity existing = findAliveMahoraga(session);
        if (existing != null) {
            session.mahoraga = existing;
            session.tojiBug = spawnHostile(session, JujutsucraftModEntities.FUSHIGURO_TOJI_BUG.get(), 6, "伏黑甚尔");
        } else {
            session.mahoraga = spawnHostile(session,
                    JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(),
                    6, "魔虚罗");
        }
        // Scaling runs on both paths; applyMahoragaScale ignores null.
        applyMahoragaScale(session.mahoraga);
    }

    private static void applyMahoragaScale(LivingEntity mahoraga) {
        if (mahoraga == null) {
            return;
        }
        if (mahoraga.getPersistentData().m_128471_(MAHORAGA_SCALE_KEY)) {
            return;
        }
        // The flag is set before the attribute lookup, so an entity without SIZE is still marked
        // and is never tried again.
        mahoraga.getPersistentData().m_128379_(MAHORAGA_SCALE_KEY, true);
        AttributeInstance size = mahoraga.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (size != null) {
            // Adds 1.5 to the SIZE attribute under a fixed modifier UUID and name.
            size.m_22125_(new AttributeModifier(
                    UUID.fromString("8f2e1c50-4a0a-4f2c-9a7e-8c1b2d3e4f56"),
                    "rjjk_villain_shibuya_mahoraga_scale",
                    1.5D,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    private static void spawnSukuna(Session session) {
        session.sukuna = spawnHostile(session, JujutsucraftModEntities.SUKUNA.get(), 6, "两面宿傩");
    }

    /**
     * Lists the living Mahoraga entities in the player's area expanded by 128 and returns the
     * first match, or null when there is none.
     */
    private static LivingEntity findAliveMahoraga(Session session) {
        List<EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity> found = session.level.m_6443_(
                EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class,
                session.player.m_20191_().m_82400_(128D),
                e -> e.m_6084_());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Spawns with HOSTILE_FRIEND_NUM and, if the player is alive, sets the player as target at
     * once, before any retarget call. Returns null when the type does not create a living entity.
     */
    private static LivingEntity spawnHostile(Session session, EntityType<?> type, double forward, String displayName) {
        LivingEntity mob = spawnAt(session, type, forward, displayName, HOSTILE_FRIEND_NUM);
        if (mob instanceof Mob hostile && session.player.m_6084_()) {
            hostile.m_6710_(session.player);
        }
        return mob;
    }

    /**
     * The mob gets session.friendNum, matching the player, and joins the session team if that team
     * still exists under its stored name.
     */
    private static LivingEntity spawnFriendly(Session session, EntityType<?> type, double forward, String displayName) {
        LivingEntity mob = spawnAt(session, type, forward, displayName, session.friendNum);
        if (mob != null) {
            ServerScoreboard scoreboard = session.level.m_6188_();
            PlayerTeam team = session.teamName != null ? scoreboard.m_83489_(session.teamName) : null;
            if (team != null) {
                scoreboard.m_6546_(mob.m_6302_(), team);
            }
        }
        return mob;
    }

    /**
     * Creates the entity, places it, tags it and registers it both with the level and in
     * session.mobs, the list that cleanup discards. Returns null without spawning when the type is
     * not a LivingEntity.
     */
    private static LivingEntity spawnAt(Session session, EntityType<?> type, double forward, String displayName,
                                        double friendNum) {
        ServerPlayer player = session.player;
        // Offset along the player's facing direction (negative = behind)
        double yaw = Math.toRadians(player.m_146908_());
        // Worked example: at yaw 0, sin is 0 and cos is 1, so forward 6 gives x, z+6. At yaw 90,
        // sin is 1 and cos is about 0, so it gives x-6, z. forward -6 mirrors each case.
        double x = player.m_20185_() - Math.sin(yaw) * forward;
        double z = player.m_20189_() + Math.cos(yaw) * forward;
        Entity created = type.m_20615_(session.level);
        if (!(created instanceof LivingEntity mob)) {
            return null;
        }
        // The mob takes the player's height and yaw, with pitch 0.
        mob.m_7678_(x, player.m_20186_(), z, player.m_146908_(), 0F);
        if (mob instanceof Mob mobEntity) {
            // Two further setup calls run only for Mob subclasses, before the entity is added to
            // the level.
            mobEntity.m_21557_(false);
            mobEntity.m_21530_();
        }
        mob.getPersistentData().m_128379_(VILLAIN_MOB_KEY, true);
        // friend_num and friend_num_worker always get the same value.
        mob.getPersistentData().m_128347_("friend_num", friendNum);
        mob.getPersistentData().m_128347_("friend_num_worker", friendNum);
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        if (follow != null) {
            follow.m_22100_(AGGRO_RANGE);
        }
        if (displayName != null) {
            mob.m_6593_(Component.m_237113_(displayName));
        }
        // The entity is added to the level only after all its data is set, so it enters the world
        // already tagged.
        session.level.m_7967_(mob);
        session.mobs.add(mob);
        return mob;
    }

    /**
     * Points a living Mob back at the player whenever its current target is something else or
     * nothing. Nothing changes while the player is dead, and living entities that are not Mobs are
     * skipped.
     */
    private static void retarget(Session session, LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) {
            return;
        }
        if (entity instanceof Mob mob) {
            if (session.player.m_6084_() && mob.m_5448_() != session.player) {
                mob.m_6710_(session.player);
            }
        }
    }

    private static boolean isDead(LivingEntity entity) {
        return entity == null || !entity.m_6084_();
    }

    /**
     * Only living entities are removed; dead or null references are left as they are.
     */
    private static void discard(LivingEntity entity) {
        if (entity != null && entity.m_6084_()) {
            entity.m_146870_();
        }
    }

    /**
     * Sends the player a line made of the speaker, a full-width colon and the text, coloured with
     * the packed rgb value.
     */
    private static void speak(ServerPlayer player, String speaker, String line, int rgb) {
        player.m_213846_(Component.m_237113_(speaker + "：" + line).m_130938_(style -> style.m_178520_(rgb)));
    }

    /**
     * Sends a StoryTitlePacket only to this player over the mod channel, carrying the text and the
     * hold time in ticks.
     */
    private static void sendTitle(ServerPlayer player, String text, int holdTicks) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new StoryTitlePacket(text, holdTicks));
    }

    /**
     * The title is sent first, then cleanup ends the session.
     */
    private static void success(Session session) {
        sendTitle(session.player, "成功通关", TITLE_TICKS);
        cleanup(session);
    }

    /**
     * A null argument does nothing, so callers can pass the result of SESSIONS.remove directly.
     * The entry is removed first, so the isEmpty check below sees only other sessions and the
     * spawning rule is restored only when the last one ends.
     */
    private static void cleanup(Session session) {
        if (session == null) {
            return;
        }
        SESSIONS.remove(session.player.m_20148_());
        // Only living mobs in the tracked list are discarded.
        for (LivingEntity mob : session.mobs) {
            if (mob != null && mob.m_6084_()) {
                mob.m_146870_();
            }
        }
        session.mobs.clear();
        if (session.level != null) {
            if (SESSIONS.isEmpty()) {
                session.level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(savedDoMobSpawning,
                        session.player.m_20194_());
            }
            // Wall, team and the player's friend_num are restored, in that order.
            removeBarrier(session.level, session);
            removeFriendlyTeam(session);
            session.player.getPersistentData().m_128347_("friend_num", session.originalPlayerFriendNum);
        }
    }

    /**
     * An IllegalStateException from removing the player is ignored so that the team itself is
     * still removed. teamName is then cleared, so a second call returns early.
     */
    private static void removeFriendlyTeam(Session session) {
        if (session.teamName == null || session.level == null) {
            return;
        }
        ServerScoreboard scoreboard = session.level.m_6188_();
        PlayerTeam team = scoreboard.m_83489_(session.teamName);
        if (team != null) {
            try {
                scoreboard.m_6519_(session.player.m_6302_(), team);
            } catch (IllegalStateException ignored) {
            }
            scoreboard.m_83475_(team);
        }
        session.teamName = null;
    }

    /**
     * Each ring position that passes m_60795_ becomes block f_50375_, and all other blocks stay.
     * barrierSet tells removeBarrier that there is a wall to clear.
     */
    private static void buildBarrier(ServerLevel level, Session session) {
        if (session.anchor == null) {
            return;
        }
        for (BlockPos pos : barrierRing(session.anchor)) {
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50375_.m_49966_(), 2);
            }
        }
        session.barrierSet = true;
    }

    /**
     * Walks the same positions as barrierRing and turns every block f_50375_ back into f_50016_.
     * Returns early unless a wall was built for this session.
     */
    private static void removeBarrier(ServerLevel level, Session session) {
        if (!session.barrierSet || session.anchor == null) {
            return;
        }
        int r = BARRIER_RADIUS;
        int yFrom = session.anchor.m_123342_() - BARRIER_BELOW;
        int yTo = session.anchor.m_123342_() + BARRIER_ABOVE;
        for (int y = yFrom; y <= yTo; y++) {
            for (int d = -r; d <= r; d++) {
                clearIfBarrier(level, new BlockPos(session.anchor.m_123341_() + r, y, session.anchor.m_123343_() + d));
                clearIfBarrier(level, new BlockPos(session.anchor.m_123341_() - r, y, session.anchor.m_123343_() + d));
                clearIfBarrier(level, new BlockPos(session.anchor.m_123341_() + d, y, session.anchor.m_123343_() + r));
                clearIfBarrier(level, new BlockPos(session.anchor.m_123341_() + d, y, session.anchor.m_123343_() - r));
            }
        }
        session.barrierSet = false;
    }

    private static void clearIfBarrier(ServerLevel level, BlockPos pos) {
        if (level.m_8055_(pos).m_60713_(Blocks.f_50375_)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    // Square wall of positions around the anchor, BARRIER_BELOW below to BARRIER_ABOVE above it
    private static List<BlockPos> barrierRing(BlockPos anchor) {
        // Size example: 71 layers (from -10 to +60) times 51 offsets times 4 sides gives 14,484
        // entries, and each of the four corner columns appears twice.
        List<BlockPos> out = new ArrayList<>();
        int r = BARRIER_RADIUS;
        int yFrom = anchor.m_123342_() - BARRIER_BELOW;
        int yTo = anchor.m_123342_() + BARRIER_ABOVE;
        for (int y = yFrom; y <= yTo; y++) {
            for (int d = -r; d <= r; d++) {
                out.add(new BlockPos(anchor.m_123341_() + r, y, anchor.m_123343_() + d));
                out.add(new BlockPos(anchor.m_123341_() - r, y, anchor.m_123343_() + d));
                out.add(new BlockPos(anchor.m_123341_() + d, y, anchor.m_123343_() + r));
                out.add(new BlockPos(anchor.m_123341_() + d, y, anchor.m_123343_() - r));
            }
        }
        return out;
    }

    // Per-player friend id derived from the UUID, kept below the hostile value
    private static double storyFriendNum(ServerPlayer player) {
        // XOR of the UUID's two 64-bit halves.
        long hash = player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits();
        // The remainder lies between -99,999,999 and 99,999,999, so abs cannot overflow, and +1
        // gives 1 to 100,000,000. Example: hash -250,000,003 leaves -50,000,003, which becomes
        // 50,000,004.
        return Math.abs(hash % 100_000_000L) + 1D;
    }

    /**
     * In the exchange chapter's Gojo phase, the death is cancelled, the player is restored and the
     * chapter counts as won. In every other phase the session is removed and cleaned up without a
     * success title.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) {
            return;
        }
        if (session.chapter == CHAPTER_EXCHANGE && session.phase == P_EX_GOJO) {
            event.setCanceled(true);
            player.m_21153_(player.m_21233_());
            player.m_20095_();
            success(session);
        } else {
            cleanup(SESSIONS.remove(player.m_20148_()));
        }
    }

    /**
     * Logout and clone both end the session; remove returns null when there is no session, which
     * cleanup ignores.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanup(SESSIONS.remove(player.m_20148_()));
        }
    }

    /**
     * Per-player state for one run: the fixed player, level and chapter, the tracked mobs, the
     * setup data that cleanup undoes, the current phase with its countdown, and one reference per
     * story character. The spawn methods set the character fields, which may stay null; maki,
     * megumi and gojo are used by both chapters.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final int chapter;
        /**
         * Holds only the entities created by spawnAt; cleanup discards the ones still alive.
         */
        final List<LivingEntity> mobs = new ArrayList<>();
        BlockPos anchor;
        boolean barrierSet = false;
        String teamName;
        double friendNum;
        double originalPlayerFriendNum;
        int phase = P_INTRO;
        /**
         * What ticks counts depends on phase: the intro delay, Gojo's seal, Mahoraga's limit or
         * the Sukuna ending.
         */
        int ticks = 0;
        LivingEntity kamo;
        LivingEntity inumaki;
        LivingEntity maki;
        LivingEntity todo;
        LivingEntity itadori;
        LivingEntity megumi;
        LivingEntity gojo;
        LivingEntity kusakabe;
        LivingEntity panda;
        LivingEntity nanami;
        LivingEntity naobito;
        LivingEntity mahoraga;
        LivingEntity tojiBug;
        LivingEntity sukuna;

        Session(ServerPlayer player, ServerLevel level, int chapter) {
            this.player = player;
            this.level = level;
            this.chapter = chapter;
        }
    }
}
