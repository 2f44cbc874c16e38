/*
 * Runs a per-player story chapter as a tick-driven state machine. start creates a Session keyed by
 * the player's UUID, turns off mob spawning for the level and sends the title packet. onPlayerTick
 * then calls process once per server tick, moving through the intro, Geto, Miguel, Yuta, berserk
 * Rika and Gojo phases. Bosses are spawned in front of the player, while Tamamo and Rika come from
 * the bosses' own summon procedures and are then adopted into the session. Every spawned or
 * adopted entity goes into Session.mobs, and cleanup discards the living ones and restores the
 * spawning rule once no session remains.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.RealisticJujutsuKaisen;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade03Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.GetoSpawnCurseRandomProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueRika1Procedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * “百鬼夜行”剧情章节流程控制。
 *
 * <p>按阶段依次生成夏油杰（及其召唤的玉藻前）、米格尔、乙骨忧太（及其召唤的里香）
 * 与五条悟，并在章节结束或中断时清理本会话生成的实体。</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class NightParadeHandler {
    /** 章节标题。 */
    private static final String TITLE = "咒术回战正传-百鬼夜行";
    /** 字幕保持 3 秒。 */
    private static final int TITLE_TICKS = 60;
    /** 夏油与玉藻前都死后，进入下一阶段前等待的 tick 数。 */
    private static final int DIALOGUE_INTERVAL_TICKS = 30;
    /** 写入 friend_num 的大数值。 */
    private static final double HOSTILE_FRIEND_NUM = 1.0E9D;
    /** 章节怪物的追踪范围。 */
    private static final double AGGRO_RANGE = 60.0D;
    /** 在召唤者周围查找召唤物的范围。 */
    private static final double SUMMON_SEARCH_RADIUS = 96.0D;

    /**
     * 召唤物未出现时重新尝试召唤的间隔：每 2 秒一次。
     */
    private static final int SUMMON_PROD_INTERVAL = 40;
    /** 夏油杰：最大生命 500，力量 19 级。 */
    private static final double GETO_HP = 500.0D;
    private static final int GETO_STRENGTH = 19;
    /** 玉藻前：最大生命 400，力量 18 级。 */
    private static final double TAMAMO_HP = 400.0D;
    private static final int TAMAMO_STRENGTH = 18;
    /** 米格尔：生命保持默认，力量 21 级。 */
    private static final int MIGUEL_STRENGTH = 21;
    /** 乙骨忧太：生命保持默认，力量 18 级。 */
    private static final int YUTA_STRENGTH = 18;
    /** 里香：力量 19 级。 */
    private static final int RIKA_STRENGTH = 19;
    /** 乙骨死后的里香：力量固定 23 级，最大生命 700 并补满。 */
    private static final int RIKA_BERSERK_STRENGTH = 23;
    private static final double RIKA_BERSERK_HP = 700.0D;
    /** 五条悟：最大生命 600，力量 30 级。 */
    private static final double GOJO_HP = 600.0D;
    private static final int GOJO_STRENGTH = 30;

    private static final int PHASE_INTRO = 0;
    private static final int PHASE_GETO = 1;
    private static final int PHASE_MIGUEL = 2;
    private static final int PHASE_YUTA = 3;
    private static final int PHASE_RIKA_BERSERK = 4;
    private static final int PHASE_GOJO = 5;

    /**
     * Sessions keyed by player UUID. start refuses a second session for the same player, and
     * cleanup removes the entry.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Static, so one saved value serves every concurrent session. Only the first session writes
     * it, and it is read back only when the map becomes empty.
     */
    private static boolean savedDoMobSpawning = true;

    /**
     * 标记本章生成或接管的实体。
     */
    public static final String NIGHT_PARADE_KEY = "rjjk_night_parade_mob";

    private NightParadeHandler() {}

    /**
     * 开始本章。
     *
     * <p>这里只负责创建会话和发送标题包，后续全部推进交给 onPlayerTick。</p>
     */
    public static void start(ServerPlayer player) {
        // Runs only on the server side; a null player is ignored.
        if (player == null || player.m_9236_().f_46443_) return;
        if (SESSIONS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237113_("百鬼夜行章节已在进行中。"), true);
            return;
        }
        Session s = new Session(player, player.m_284548_());
        SESSIONS.put(player.m_20148_(), s);
        // This gamerule is switched off for the whole level while any chapter runs; its earlier
        // value is saved by the first session and restored in cleanup when the last one ends.
        if (SESSIONS.size() == 1) {
            savedDoMobSpawning = s.level.m_46469_().m_46207_(GameRules.f_46134_);
        }
        // Applied on every start, not just the first, so a later player's start sets false again.
        s.level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, player.m_20194_());
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new StoryTitlePacket(TITLE, TITLE_TICKS));
        // The intro phase counts TITLE_TICKS down before spawning Geto, so the boss appears once
        // the title's display time has passed.
        s.phase = PHASE_INTRO;
        s.ticks = TITLE_TICKS;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so process runs once per player tick; client-side player
        // copies are skipped.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        Session s = SESSIONS.get(player.m_20148_());
        if (s == null) return;
        // Any exception ends the session through cleanup instead of failing again on every tick.
        try {
            process(s);
        } catch (Exception ex) {
            RealisticJujutsuKaisen.LOGGER.error("百鬼夜行章节推进出错, 清理会话", ex);
            cleanup(s);
        }
    }

    /**
     * 阶段机：每 tick 推进当前阶段，主怪持续以玩家为目标，主怪死后切到下一阶段。
     */
    private static void process(Session s) {
        // Phases advance only through isDead, which also treats a null reference as dead. A boss
        // that failed to spawn therefore lets its phase pass on a following tick.
        switch (s.phase) {
            case PHASE_INTRO -> {
                // Post-decrement: with ticks starting at 60, this returns for 60 ticks and spawns
                // on the 61st, leaving ticks at -1 until the reset below.
                if (s.ticks-- > 0) return;
                spawnGeto(s);
                // Reset because the Geto phase reuses ticks as an up-counter for the dialogue
                // interval.
                s.ticks = 0;
                s.phase = PHASE_GETO;
            }
            case PHASE_GETO -> {
                retarget(s, s.geto);
                // Tamamo is looked up or summoned before the second retarget, so a newly adopted
                // Tamamo is aimed at the player in the same tick.
                ensureTamamo(s);
                retarget(s, s.tamamo);
                // 夏油死后只说一次台词。
                if (!s.getoLineSpoken && isDead(s.geto)) {
                    s.getoLineSpoken = true;
                    speak(s.player, "夏油杰",
                            "我可是大义。",
                            0x8E44AD);
                }
                // 夏油与玉藻前都死后，再等待一段间隔才进入米格尔阶段。
                if (isDead(s.geto) && isDead(s.tamamo)) {
                    // The counter moves only while both are dead. Starting at 0 it reads 0 to 29
                    // without effect, and Miguel spawns on the 31st such tick when it reads 30. If
                    // Geto died before Tamamo was ever adopted, s.tamamo stays null and counts as
                    // dead.
                    if (s.ticks++ >= DIALOGUE_INTERVAL_TICKS) {
                        s.ticks = 0;
                        spawnMiguel(s);
                        s.phase = PHASE_MIGUEL;
                    }
                }
            }
            case PHASE_MIGUEL -> {
                retarget(s, s.miguel);
                // Yuta spawns on the same tick Miguel dies, with no dialogue interval.
                if (isDead(s.miguel)) {
                    spawnYuta(s);
                    s.phase = PHASE_YUTA;
                }
            }
            case PHASE_YUTA -> {
                retarget(s, s.yuta);
                ensureRika(s);
                retarget(s, s.rika);
                // The phase switches to berserk as soon as Yuta is dead, whether or not Rika was
                // ever adopted; the boost below applies only while she is alive.
                if (!s.yutaLineSpoken && isDead(s.yuta)) {
                    s.yutaLineSpoken = true;
                    speak(s.player, "乙骨忧太（咒术高专）",
                            "我们可是纯爱。",
                            0xFF69B4);
                    // 乙骨倒下后，解除里香的锁血并强化。
                    if (s.rika != null && s.rika.m_6084_()) {
                        LockHealthHandler.setLockHealth(s.rika, false);
                        // Max health is raised to 700 and refilled right after the health lock is
                        // released.
                        setMaxHealthAndFull(s.rika, RIKA_BERSERK_HP);
                        applyFixedStrength(s.rika, RIKA_BERSERK_STRENGTH);
                    }
                    s.phase = PHASE_RIKA_BERSERK;
                }
            }
            case PHASE_RIKA_BERSERK -> {
                retarget(s, s.rika);
                // The level 23 strength is reapplied on every tick while Rika lives.
                if (s.rika != null && s.rika.m_6084_()) {
                    applyFixedStrength(s.rika, RIKA_BERSERK_STRENGTH);
                }
                // Yuta is already dead when this phase starts, so this waits on Rika alone; a null
                // Rika lets Gojo spawn on the first berserk tick.
                if (isDead(s.yuta) && isDead(s.rika)) {
                    spawnGojo(s);
                    s.phase = PHASE_GOJO;
                }
            }
            case PHASE_GOJO -> {
                retarget(s, s.gojo);
                if (isDead(s.gojo)) {
                    // endChapter reaches cleanup, which removes the session, so the next player
                    // tick finds nothing to process.
                    endChapter(s);
                }
            }
            default -> {}
        }
    }

    /** 开场：夏油杰。 */
    private static void spawnGeto(Session s) {
        // Placed 6 blocks in front of the player. If the type does not create a LivingEntity,
        // s.geto stays null and the Geto phase treats him as dead.
        s.geto = spawnChapterMob(s, JujutsucraftModEntities.GETO_SUGURU_CURSE_USER.get(), 6.0D, "夏油杰");
        if (s.geto != null) {
            applyFixedStats(s.geto, GETO_HP, GETO_STRENGTH);
        }
        speak(s.player, "夏油杰", "我希望你能帮我，杀光非术师，创造只有咒术师的世界。", 0x8E44AD);
    }

    /** 夏油阶段之后：米格尔。 */
    private static void spawnMiguel(Session s) {
        s.miguel = spawnChapterMob(s, JujutsucraftModEntities.MIGUEL.get(), 6.0D, "米格尔");
        // -1 skips the health change in applyFixedStats, keeping the entity's default max health.
        if (s.miguel != null) applyFixedStats(s.miguel, -1.0D, MIGUEL_STRENGTH);
        speak(s.player, "米格尔", "你的对手是我，特级。", 0x1ABC9C);
    }

    /** 米格尔死后：乙骨忧太。 */
    private static void spawnYuta(Session s) {
        s.yuta = spawnChapterMob(s, JujutsucraftModEntities.OKKOTSU_YUTA.get(), 6.0D, "乙骨忧太（咒术高专）");
        if (s.yuta != null) applyFixedStats(s.yuta, -1.0D, YUTA_STRENGTH);
    }

    /**
     * 让夏油通过自己的召唤流程召出玉藻前，并接管为本章实体。
     */
    private static void ensureTamamo(Session s) {
        // Called on every Geto-phase tick. It returns early while an adopted Tamamo lives, after
        // the one adoption, or once Geto is gone.
        if (s.tamamo != null && s.tamamo.m_6084_()) return;
        // 已经召唤过一次的情况：死后不再补。
        if (s.tamamoSummoned) return;
        LivingEntity geto = s.geto;
        if (geto == null || !geto.m_6084_()) return;

        // An owned summon that is already present is adopted without calling the summon procedure.
        LivingEntity found = findOwnedSummon(s, CursedSpiritGrade03Entity.class, geto);
        if (found == null) {
            // summonCooldown is shared with ensureRika and starts at 0, so the first attempt is
            // immediate. After a failed attempt it counts 40 down to 0 and retries 41 ticks later.
            // A count left over from the Geto phase carries into the Yuta phase.
            if (s.summonCooldown > 0) {
                s.summonCooldown--;
                return;
            }
            s.summonCooldown = SUMMON_PROD_INTERVAL;
            summonTamamoViaSkill(s, geto);
            // Searched again right after the procedure, so an entity it added this tick is adopted
            // at once.
            found = findOwnedSummon(s, CursedSpiritGrade03Entity.class, geto);
        }
        if (found == null) return;
        s.tamamo = found;
        s.tamamoSummoned = true;
        applyFixedStats(found, TAMAMO_HP, TAMAMO_STRENGTH);
        found.m_6593_(Component.m_237113_("玉藻前"));
        // Tagged and listed in mobs so cleanup discards Tamamo along with the spawned bosses.
        found.getPersistentData().m_128379_(NIGHT_PARADE_KEY, true);
        s.mobs.add(found);
    }

    /** 让乙骨通过自己的技能召出里香，锁血并接管为本章实体。 */
    private static void ensureRika(Session s) {
        if (s.rika != null && s.rika.m_6084_()) return;
        // 同玉藻前：召唤过一次就不再补。
        if (s.rikaSummoned) return;
        LivingEntity yuta = s.yuta;
        if (yuta == null || !yuta.m_6084_()) return;

        // Same lookup, cooldown and retry flow as ensureTamamo, with RikaEntity as the class and
        // Yuta as the owner.
        LivingEntity found = findOwnedSummon(s, RikaEntity.class, yuta);
        if (found == null) {
            if (s.summonCooldown > 0) {
                s.summonCooldown--;
                return;
            }
            s.summonCooldown = SUMMON_PROD_INTERVAL;
            summonRikaViaSkill(s, yuta);
            found = findOwnedSummon(s, RikaEntity.class, yuta);
        }
        if (found == null) return;
        s.rika = found;
        s.rikaSummoned = true;
        applyFixedStrength(found, RIKA_STRENGTH);
        found.m_6593_(Component.m_237113_("里香"));
        found.getPersistentData().m_128379_(NIGHT_PARADE_KEY, true);
        // Rika stays health-locked until Yuta dies; cleanup also releases the lock.
        LockHealthHandler.setLockHealth(found, true);
        s.mobs.add(found);
    }

    /**
     * 在召唤者周围查找 OWNER_UUID 指向它的存活召唤物，
     * 以免把其它来源的同种实体当成本章的召唤结果。
     */
    private static LivingEntity findOwnedSummon(Session s, Class<? extends LivingEntity> clazz, LivingEntity owner) {
        if (owner == null) return null;
        String ownerUuid = owner.m_20149_();
        // Searches a box made by inflating the owner's bounding box by 96 blocks. The filter keeps
        // living entities whose OWNER_UUID string equals the owner's UUID string.
        List<? extends LivingEntity> found = s.level.m_6443_(clazz,
                owner.m_20191_().m_82400_(SUMMON_SEARCH_RADIUS),
                e -> e.m_6084_() && ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
        // When several entities qualify, only the first in the returned list is used.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 把召唤参数写进夏油的 NBT，再调用 GetoSpawnCurseRandomProcedure 召出玉藻前。
     */
    private static void summonTamamoViaSkill(Session s, LivingEntity geto) {
        // These keys are written into Geto's persistent data right before the procedure runs with
        // Geto as the entity, overwriting any earlier values.
        CompoundTag data = geto.getPersistentData();
        data.m_128347_("cnt2", 0);
        data.m_128347_("grade03", 1);
        data.m_128347_("skill", 1815);
        GetoSpawnCurseRandomProcedure.execute(s.level, geto.m_20185_(), geto.m_20186_(), geto.m_20189_(), geto);
    }

    /**
     * 把技能参数写进乙骨的 NBT，再调用 TechniqueRika1Procedure 召出里香。
     */
    private static void summonRikaViaSkill(Session s, LivingEntity yuta) {
        CompoundTag data = yuta.getPersistentData();
        // friend_num is written only when it reads 0, which includes a missing key, so the value
        // spawnChapterMob stored is kept.
        if (data.m_128459_("friend_num") == 0D) data.m_128347_("friend_num", HOSTILE_FRIEND_NUM);
        // Position, facing and the cnt values are refreshed from Yuta's current state on each
        // attempt.
        data.m_128347_("x_pos", yuta.m_20185_());
        data.m_128347_("y_pos", yuta.m_20186_());
        data.m_128347_("z_pos", yuta.m_20189_());
        data.m_128347_("yaw", yuta.m_146908_());
        data.m_128347_("pitch", yuta.m_146909_());
        data.m_128347_("cnt4", 0);
        data.m_128347_("cnt2", 1);
        data.m_128347_("cnt1", 4);
        TechniqueRika1Procedure.execute(s.level, yuta);
    }

    /** 最终阶段：五条悟。 */
    private static void spawnGojo(Session s) {
        // A null name keeps the entity type's own display name.
        s.gojo = spawnChapterMob(s, ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), 6.0D, null);
        if (s.gojo != null) applyFixedStats(s.gojo, GOJO_HP, GOJO_STRENGTH);
        speak(s.player, "五条悟（咒术回战0）", "你对我的学生都做了什么。", 0x00BFFF);
    }

    /** 在玩家面前 forward 格处生成章节怪物，并让它以玩家为目标。 */
    private static LivingEntity spawnChapterMob(Session s, EntityType<?> type, double forward, String name) {
        ServerPlayer player = s.player;
        // Offset along the player's facing: yaw 0 places the mob at z + 6, and yaw 90 gives x − 6,
        // matching Minecraft's yaw convention.
        double rad = Math.toRadians(player.m_146908_());
        double x = player.m_20185_() - Math.sin(rad) * forward;
        double z = player.m_20189_() + Math.cos(rad) * forward;
        Entity e = type.m_20615_(s.level);
        if (!(e instanceof LivingEntity mob)) return null;
        // Placed at the player's Y with the player's yaw and zero pitch, whatever the terrain at
        // the target spot.
        mob.m_7678_(x, player.m_20186_(), z, player.m_146908_(), 0.0F);
        if (mob instanceof Mob m) {
            m.m_21557_(false);
            m.m_21530_();
        }
        mob.getPersistentData().m_128379_(NIGHT_PARADE_KEY, true);
        // Both friend_num keys get the same large value.
        mob.getPersistentData().m_128347_("friend_num", HOSTILE_FRIEND_NUM);
        mob.getPersistentData().m_128347_("friend_num_worker", HOSTILE_FRIEND_NUM);
        // Follow range is set to 60 so the boss keeps tracking the player over that distance.
        AttributeInstance follow = mob.m_21051_(Attributes.f_22277_);
        if (follow != null) follow.m_22100_(AGGRO_RANGE);
        if (name != null) mob.m_6593_(Component.m_237113_(name));
        // The entity is added to the level before its target is set.
        s.level.m_7967_(mob);
        // 生成后立即以玩家为目标
        if (mob instanceof Mob m) m.m_6710_(player);
        // Listed so cleanup can discard it.
        s.mobs.add(mob);
        return mob;
    }

    /** 把召唤物绑定到指定主人。 */
    private static void bindSummonedSpirit(LivingEntity spirit, LivingEntity owner) {
        if (spirit == null || owner == null) return;
        // Writes the same OWNER_UUID string that findOwnedSummon matches against.
        spirit.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        spirit.getPersistentData().m_128347_("friend_num", HOSTILE_FRIEND_NUM);
        spirit.getPersistentData().m_128347_("friend_num_worker", HOSTILE_FRIEND_NUM);
    }

    /**
     * A non-positive hp leaves health untouched, so only strength is applied.
     */
    private static void applyFixedStats(LivingEntity e, double hp, int strengthLevel) {
        if (e == null) return;
        if (hp > 0) setMaxHealthAndFull(e, hp);
        applyFixedStrength(e, strengthLevel);
    }

    private static void applyFixedStrength(LivingEntity e, int strengthLevel) {
        // 无限时长的力量效果，放大等级为 strengthLevel - 1
        e.getPersistentData().m_128379_("rjjk_story_fixed_strength", true);
        // For example, GOJO_STRENGTH 30 becomes amplifier 29.
        e.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strengthLevel - 1, false, false, true), null);
    }

    private static void setMaxHealthAndFull(LivingEntity e, double maxHealth) {
        // The max-health base value changes first, so setting health on the next lines is not
        // capped by the old maximum.
        AttributeInstance attr = e.m_21051_(Attributes.f_22276_);
        if (attr != null) attr.m_22100_(maxHealth);
        e.m_21153_((float) maxHealth);
    }

    /** 让存活的怪物持续以会话玩家为目标。*/
    private static void retarget(Session s, LivingEntity e) {
        if (e == null || !e.m_6084_() || !(e instanceof Mob mob)) return;
        // The target is set only when it differs, and not while the player is dead.
        if (s.player.m_6084_() && mob.m_5448_() != s.player) mob.m_6710_(s.player);
    }

    /** 实体不存在或已死亡。 */
    private static boolean isDead(LivingEntity e) {
        return e == null || !e.m_6084_();
    }

    private static void speak(ServerPlayer player, String name, String text, int color) {
        // The message reads "name：text" and is sent to the player with the whole line tinted by
        // the RGB color.
        player.m_213846_(Component.m_237113_(name + "：" + text)
                .m_130938_(style -> style.m_178520_(color)));
    }

    private static void cleanup(Session s) {
        if (s == null) return;
        // The death, logout and clone handlers remove the entry before calling, so the removal
        // here repeats theirs. A null from their remove makes the whole call a no-op.
        SESSIONS.remove(s.player.m_20148_());
        if (s.rika != null) LockHealthHandler.setLockHealth(s.rika, false);
        // Only living mobs are discarded; dead ones are just dropped from the list.
        for (LivingEntity mob : s.mobs) {
            if (mob != null && mob.m_6084_()) mob.m_146870_();
        }
        s.mobs.clear();
        // The rule is restored only after the last session ends, using the value saved by the
        // first session.
        if (s.level != null && SESSIONS.isEmpty()) {
            s.level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(savedDoMobSpawning, s.player.m_20194_());
        }
    }

    private static void endChapter(Session s) {
        // The closing title is sent before cleanup removes the session.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> s.player),
                new StoryTitlePacket("-百鬼夜行-结束", TITLE_TICKS));
        cleanup(s);
    }

    @SubscribeEvent public static void onPlayerDeath(LivingDeathEvent event) {
        // Death, logout and clone all end the chapter through cleanup.
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    @SubscribeEvent public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    @SubscribeEvent public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) cleanup(SESSIONS.remove(player.m_20148_()));
    }

    /**
     * Holds one player's chapter. phase and ticks track progress, with ticks counting down in the
     * intro and up during the Geto interval. It also keeps the shared summon cooldown, the
     * one-shot line and adoption flags, and the owned entities.
     */
    private static final class Session {
        final ServerPlayer player;
        final ServerLevel level;
        final List<LivingEntity> mobs = new ArrayList<>();
        int phase = PHASE_INTRO, ticks;
        int summonCooldown;
        // 台词只说一次
        boolean getoLineSpoken;
        boolean yutaLineSpoken;
        // 召唤物只接管一次，死后不再补召
        boolean tamamoSummoned;
        boolean rikaSummoned;
        /**
         * Each reference is null until spawned or adopted and is never reset, so isDead keeps
         * working on entities that have died.
         */
        LivingEntity geto, tamamo, miguel, yuta, rika, gojo;

        Session(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
        }
    }
}
