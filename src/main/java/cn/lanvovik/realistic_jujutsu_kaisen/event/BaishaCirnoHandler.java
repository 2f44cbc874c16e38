/*
 * Drives a summoned companion mob through Forge events, removing any copy that joins without an
 * owner UUID. On each server tick it initialises once, keeps its permanent effects in place, runs
 * a timed self-heal, plays a delayed line, follows the owner and copies the owner's target, and
 * alternates between a domain expansion and a fixed technique rotation. All timers, cooldowns and
 * values shared with the external technique procedures live in the mob's persistent NBT under keys
 * such as "skill", "cnt*" and "friend_num". When health reaches 200 outside the spawn grace
 * period, through either the tick check or a cancelled hit, finish() spawns a marked Tsukumo Yuki
 * host that casts Star Rage at the enemy and removes the companion and its owner. Other handlers
 * keep that host running while Star Rage lasts, clear its drops, and rename the killer in a
 * player's death message when the kill traces back to the black hole.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaTangEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.BlackHoleEntity;
import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueJacobsLadderProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueStarRageProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 笨蛋⑨（由白鲨糖召唤）的行为：跟随所有者并攻击其目标、反转术式自愈、领域展开与雅各布之梯、术式轮换；
 * 血量降到阈值后在敌人处召唤黑洞，并与所有者一同退场。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class BaishaCirnoHandler {

    /** 所有者实体 UUID 的键。 */
    public static final String OWNER_KEY = "rjjk_baisha_cirno_owner";

    /**
     * Set by finish() before anything else; once true, the low-health checks in the tick and
     * damage handlers stop firing and hasAliveCirno stops counting this mob, so finish runs at
     * most once per companion.
     */
    private static final String DONE_KEY = "rjjk_baisha_cirno_done";

    /** 记录出生时刻的游戏 tick。 */
    private static final String SPAWN_KEY = "rjjk_baisha_cirno_spawn";

    /** 标记第二句台词已播放过，避免重复。 */
    private static final String LINE2_KEY = "rjjk_baisha_cirno_line2";

    /** 第二句台词的延迟（tick）。 */
    private static final int LINE2_DELAY = 40;

    /** 出生宽限期（tick）：期间不会因低血量退场，也不展开领域。 */
    private static final long SPAWN_GRACE_TICKS = 100L;

    /**
     * init writes this as an attribute base value and as the starting health; with FINALIZE_HP at
     * 200, the companion retires after losing 1800 of it.
     */
    private static final double HP = 2000.0;
    private static final double ARMOR = 50.0;

    /**
     * Amplifier for the first effect kept by ensureStats; ensure() compares the live amplifier
     * with this value every tick and reapplies the effect when they differ.
     */
    private static final int STRENGTH_AMP = 68;

    /**
     * Amplifiers for the second and third effects in ensureStats; a changed value takes hold on
     * the next tick because ensure() reapplies on any mismatch.
     */
    private static final int RESISTANCE_AMP = 3;
    private static final int ZONE_AMP = 2;

    // ===== 反转术式自愈 =====

    private static final int RCT_DURATION_TICKS = 100;
    /**
     * Counted from the tick the heal effect is found missing, not from when it started. With the
     * 100-tick effect, the next heal can start no sooner than about 700 ticks after the previous
     * one began.
     */
    private static final int RCT_COOLDOWN_TICKS = 600;
    /**
     * Absolute game tick before which no new heal may start; an unset key reads as 0, so the first
     * heal is allowed at once.
     */
    private static final String RCT_CD_KEY = "rjjk_baisha_cirno_rct_cd";
    /**
     * True while a heal started here is running, which lets manageReverseHeal tell its own heal
     * ending apart from one never applied, so the cooldown is armed once per heal.
     */
    private static final String RCT_ACTIVE_KEY = "rjjk_baisha_cirno_rct_active";

    /**
     * Written as an attribute in init; 128 is half of the 256-block inflation that findOwner and
     * hasAliveCirno search with.
     */
    private static final double FOLLOW_RANGE = 128.0;

    /** 距主人超过该距离（格）且空闲时开始跟随。 */
    private static final double FOLLOW_START = 9.0;
    /** 距主人超过 48 格即瞬移到主人身边。 */
    private static final double TELEPORT_DISTANCE = 48.0;

    // ===== 领域展开 + 雅各布之梯 =====

    private static final int DOMAIN_COOLDOWN = 1200;

    /**
     * Reload value for the per-tick countdown in tickDomain. The countdown loses 1 per tick and
     * casts on the tick it reads 0, so casts come 201 ticks apart while the domain lasts.
     */
    private static final int JACOBS_LADDER_INTERVAL = 200;

    /**
     * Absolute tick until which no new domain may start. It is set to now + 1200 when skill 520 is
     * armed, so the cooldown includes the time the domain itself runs.
     */
    private static final String DOMAIN_CD_KEY = "rjjk_baisha_cirno_domain_cd";
    private static final String JACOBS_CD_KEY = "rjjk_baisha_cirno_jacobs_cd";

    /** 记录领域展开已公告过（避免每 tick 重复喊句）。 */
    private static final String DOMAIN_ANNOUNCED_KEY = "rjjk_baisha_cirno_domain_announced";

    // ===== 术式轮换 =====

    private static final int SKILL_INTERVAL = 60;
    /**
     * Written into the shared "skill" key one at a time in this order; tickSkills walks through
     * all five entries and wraps back to the first.
     */
    private static final double[] SKILL_ROTATION = { 206, 207, 215, 1209, 12811 };
    /**
     * Index of the next entry, stored already reduced modulo the array length and reduced again on
     * read.
     */
    private static final String SKILL_ROT_KEY = "rjjk_baisha_cirno_rot";
    /**
     * Tick at which tickSkills first saw the current non-zero "skill", with 0 meaning not yet
     * recorded; used to force-clear a technique that runs past 200 ticks.
     */
    private static final String SKILL_START_KEY = "rjjk_baisha_cirno_skill_start";

    /**
     * Health floor that triggers retirement. onLivingDamage cancels any hit that would reach it,
     * so finish is reached through that cancel or through the tick check when health is already at
     * or under 200.
     */
    private static final float FINALIZE_HP = 200.0F;

    /** 黑洞宿主实体的标记键，用于识别与黑洞相关的击杀。 */
    public static final String BLACK_HOLE_YUKI_KEY = "rjjk_black_hole_yuki";

    private BaishaCirnoHandler() {
    }

    // ===== 入场 =====

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // summon() writes the owner key before adding the entity, so any instance that joins
        // without it is removed on the spot.
        if (event.getEntity() instanceof BaishaCirnoEntity cirno
                && cirno.getPersistentData().m_128461_(OWNER_KEY).isEmpty()) {
            // 没有所有者（不是召唤出来的）则直接移除
            cirno.m_146870_();
        }
    }

    // ===== 每 tick 主逻辑 =====

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof BaishaCirnoEntity cirno)) {
            return;
        }
        if (cirno.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = cirno.getPersistentData();
        // init sets this flag itself, so attributes, full health and faction are applied once
        // rather than on every tick.
        if (!data.m_128471_("rjjk_baisha_cirno_init")) {
            init(cirno);
        }
        // Effects are checked every tick, so a removed or altered effect comes back on the next
        // tick.
        ensureStats(cirno);
        manageReverseHeal(cirno);
        tickDialogue(cirno, data);

        // The owner is looked up once per tick and shared by following, targeting and finish. It
        // is null when the key is empty or the owner is outside the 256-block search.
        BaishaTangEntity owner = findOwner(cirno);
        tickFollowAndTarget(cirno, owner, data);
        tickDomain(cirno, data);
        tickSkills(cirno, data);

        // The DONE flag and the grace check keep finish from running twice or during the first 100
        // ticks after spawning.
        if (!data.m_128471_(DONE_KEY) && !inGrace(cirno, data) && cirno.m_21223_() <= FINALIZE_HP) {
            finish(cirno, owner, data);
        }
    }

    /** 是否仍处于出生宽限期内。 */
    private static boolean inGrace(BaishaCirnoEntity cirno, CompoundTag data) {
        long spawn = data.m_128454_(SPAWN_KEY);
        // A spawn tick of 0 or less means none was recorded; grace then reports false, so
        // retirement is not blocked indefinitely.
        if (spawn <= 0L) {
            return false;
        }
        // Example: spawned at tick 5000, tick 5099 gives 99 and grace holds; from tick 5100 it has
        // ended.
        return cirno.m_9236_().m_46467_() - spawn < SPAWN_GRACE_TICKS;
    }

    private static void tickDialogue(BaishaCirnoEntity cirno, CompoundTag data) {
        // The flag is set before broadcasting, so the line goes out at most once, and not at all
        // if the level is not a ServerLevel.
        if (data.m_128471_(LINE2_KEY)) {
            return;
        }
        long spawn = data.m_128454_(SPAWN_KEY);
        if (spawn <= 0L) {
            return; // 尚未记录出生时刻
        }
        // Example: spawned at 1000, the line fires on the first tick at or after 1040.
        if (cirno.m_9236_().m_46467_() - spawn >= LINE2_DELAY) {
            data.m_128379_(LINE2_KEY, true);
            if (cirno.m_9236_() instanceof ServerLevel sl) {
                broadcast(sl, "§9笨蛋⑨：这个给你防身用。");
            }
        }
    }

    // ===== 伤害拦截 =====

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof BaishaCirnoEntity cirno)) {
            return;
        }
        if (cirno.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = cirno.getPersistentData();
        // Before init the stats and spawn tick may not be set, so damage passes through unchanged;
        // after finish the mob is already leaving.
        if (data.m_128471_(DONE_KEY) || !data.m_128471_("rjjk_baisha_cirno_init")) {
            return;
        }
        // Example: at 350 health a 200-point hit projects 150, which is at or under 200, so the
        // hit is cancelled; a 100-point hit projects 250 and is applied as usual.
        float projected = cirno.m_21223_() - event.getAmount();
        if (projected > FINALIZE_HP) {
            return; // 不会降到阈值以下：照常承伤
        }
        // 会降到阈值以下：取消本次伤害
        event.setCanceled(true);
        // Inside grace the hit is dropped and health is raised to 200 only if it had fallen below,
        // so the companion cannot sink under 200 during its first 100 ticks.
        if (inGrace(cirno, data)) {
            // 宽限期内只保住血量，不退场
            cirno.m_21153_(Math.max(FINALIZE_HP, cirno.m_21223_()));
            return;
        }
        // 宽限期后：锁定血量并退场
        cirno.m_21153_(FINALIZE_HP);
        finish(cirno, findOwner(cirno), data);
    }

    // ===== 初始化 =====

    private static void init(BaishaCirnoEntity cirno) {
        CompoundTag data = cirno.getPersistentData();
        data.m_128379_("rjjk_baisha_cirno_init", true);
        // summon() already writes the spawn tick, so this only fills it for a companion that
        // lacked one, restarting the dialogue timer from now.
        if (data.m_128454_(SPAWN_KEY) <= 0L) {
            data.m_128356_(SPAWN_KEY, cirno.m_9236_().m_46467_());
            data.m_128379_(LINE2_KEY, false);
        }
        setAttr(cirno, Attributes.f_22276_, HP);
        setAttr(cirno, Attributes.f_22284_, ARMOR);
        setAttr(cirno, Attributes.f_22277_, FOLLOW_RANGE);
        cirno.m_21153_((float) HP);
        // 与所有者同阵营
        BaishaTangEntity owner = findOwner(cirno);
        if (owner != null) {
            // Copies the owner's faction number into both keys; resolveEnemyPosition relies on
            // "friend_num" to skip allies.
            double friend = owner.getPersistentData().m_128459_("friend_num");
            data.m_128347_("friend_num", friend);
            data.m_128347_("friend_num_worker", friend);
        }
        data.m_128379_("Player", false);
    }

    private static void ensureStats(LivingEntity e) {
        ensure(e, MobEffects.f_19600_, STRENGTH_AMP);
        ensure(e, MobEffects.f_19606_, RESISTANCE_AMP);
        ensure(e, JujutsucraftModMobEffects.ZONE.get(), ZONE_AMP);
        ensure(e, ModMobEffects.FLAWLESS.get(), 0);
    }

    private static void ensure(LivingEntity e, MobEffect effect, int amp) {
        MobEffectInstance cur = e.m_21124_(effect);
        // Reapplies when the effect is missing, has another amplifier, or has a duration other
        // than the -1 used here for an endless effect; otherwise the existing instance is left
        // alone and not re-added every tick.
        if (cur == null || cur.m_19564_() != amp || cur.m_19557_() != -1) {
            e.m_147215_(new MobEffectInstance(effect, -1, amp, false, false, true), null);
        }
    }

    private static void setAttr(LivingEntity e, Attribute attribute, double value) {
        AttributeInstance ai = e.m_21051_(attribute);
        // Entities that lack the attribute are skipped instead of failing.
        if (ai != null) {
            ai.m_22100_(value);
        }
    }

    // ===== 反转术式自愈（HP ≤ 50% 时开启，结束后进入冷却）=====

    private static void manageReverseHeal(BaishaCirnoEntity cirno) {
        CompoundTag data = cirno.getPersistentData();
        MobEffectInstance cur = cirno.m_21124_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
        long now = cirno.m_9236_().m_46467_();

        // Runs before the max-health guard so an ended heal always arms its cooldown, even on a
        // tick where the guard returns early.
        if (cur == null && data.m_128471_(RCT_ACTIVE_KEY)) {
            data.m_128379_(RCT_ACTIVE_KEY, false);
            data.m_128356_(RCT_CD_KEY, now + RCT_COOLDOWN_TICKS);
        }

        // Guards the 50% comparison against a zero or negative maximum.
        if (cirno.m_21233_() <= 0) {
            return;
        }
        // Example: with a 2000 maximum, a heal is wanted at 1000 health or less.
        boolean wantHeal = cirno.m_21223_() <= cirno.m_21233_() * 0.5F;

        // Starts only when no heal effect is present and the cooldown tick has passed, so an
        // effect applied by other code is never overwritten or tracked for cooldown.
        if (cur == null && wantHeal && data.m_128454_(RCT_CD_KEY) <= now) {
            data.m_128379_(RCT_ACTIVE_KEY, true);
            cirno.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                    RCT_DURATION_TICKS, 1, false, false), null);
            // The shared PRESS_M flag is set along with the effect, and nothing in this handler
            // clears it.
            data.m_128379_("PRESS_M", true);
        }
    }

    // ===== 所有者查找 / 跟随 =====

    private static BaishaTangEntity findOwner(BaishaCirnoEntity cirno) {
        String uuid = cirno.getPersistentData().m_128461_(OWNER_KEY);
        if (uuid.isEmpty()) {
            return null;
        }
        // Matches by the stored UUID string inside a 256-block inflation and uses the first match.
        // An owner farther away counts as absent, which also stops following and teleporting.
        List<BaishaTangEntity> found = cirno.m_9236_().m_6443_(BaishaTangEntity.class,
                cirno.m_20191_().m_82400_(256.0), e -> uuid.equals(e.m_20149_()));
        return found.isEmpty() ? null : found.get(0);
    }

    private static void tickFollowAndTarget(BaishaCirnoEntity cirno, BaishaTangEntity owner, CompoundTag data) {
        if (owner == null || !owner.m_6084_()) {
            return;
        }
        // Squared distances are compared: 48² = 2304 and 9² = 81, so at 50 blocks (2500) the
        // companion teleports and at 20 blocks (400) it paths toward the owner.
        double d = cirno.m_20280_(owner);
        if (d > TELEPORT_DISTANCE * TELEPORT_DISTANCE) {
            cirno.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
            cirno.m_21573_().m_26573_();
        } else if (d > FOLLOW_START * FOLLOW_START && cirno.m_21573_().m_26571_()) {
            cirno.m_21573_().m_5624_(owner, 1.2);
        }
        // 攻击所有者的目标
        LivingEntity t = owner.m_5448_();
        // Copied each tick while the target is alive and is not the companion, which overrides any
        // target the companion picked itself.
        if (t != null && t.m_6084_() && t != cirno) {
            cirno.m_6710_(t);
        }
    }

    // ===== 领域展开 =====

    private static void tickDomain(BaishaCirnoEntity cirno, CompoundTag data) {
        if (!(cirno.m_9236_() instanceof ServerLevel sl)) {
            return;
        }
        // While the domain effect is present, the announce flag limits the line to once per
        // domain, and skill_domain and select are rewritten every tick.
        if (cirno.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            if (!data.m_128471_(DOMAIN_ANNOUNCED_KEY)) {
                data.m_128379_(DOMAIN_ANNOUNCED_KEY, true);
                broadcast(sl,
                        "\u00a79笨蛋⑨：领域展开·真赝相爱。");
            }
            data.m_128347_("skill_domain", 1.0);
            data.m_128347_("select", 0.0);
            // 领域内定期施放雅各布之梯
            int jcd = data.m_128451_(JACOBS_CD_KEY);
            if (jcd > 0) {
                data.m_128405_(JACOBS_CD_KEY, jcd - 1);
            } else {
                castJacobsLadder(sl, cirno);
                data.m_128405_(JACOBS_CD_KEY, JACOBS_LADDER_INTERVAL);
            }
            return;
        }
        // 已有术式在释放中（skill ≠ 0）时不展开领域
        if (data.m_128459_("skill") != 0.0) {
            return;
        }
        LivingEntity target = cirno.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }
        // 出生宽限期内不展开领域。
        if (inGrace(cirno, data)) {
            return;
        }
        long now = sl.m_46467_();
        if (data.m_128454_(DOMAIN_CD_KEY) > now) {
            return;
        }
        // The cooldown is armed before the technique is triggered, so the next domain cannot start
        // sooner than 1200 ticks after this one, however long it runs.
        data.m_128356_(DOMAIN_CD_KEY, now + DOMAIN_COOLDOWN);
        // 清零上次释放残留的状态
        data.m_128347_("select", 0.0);
        data.m_128347_("cnt1", 0.0);
        data.m_128347_("cnt2", 0.0);
        data.m_128347_("cnt3", 0.0);
        data.m_128347_("cnt7", 0.0);
        // A zero countdown makes the first ladder cast land on the first tick the domain effect is
        // seen.
        data.m_128405_(JACOBS_CD_KEY, 0);
        data.m_128379_(DOMAIN_ANNOUNCED_KEY, false);
        // The domain is started only by writing 520 to "skill" with the endless technique effect.
        // tickSkills, which runs later on the same tick, sees this non-zero value too and
        // force-clears it after 200 ticks.
        data.m_128347_("skill", 520.0);
        cirno.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
    }

    /**
     * 以当前目标位置施放雅各布之梯；施放期间临时清零 cnt1/cnt2/cnt6，结束后恢复原值。
     */
    private static void castJacobsLadder(ServerLevel sl, BaishaCirnoEntity cirno) {
        CompoundTag data = cirno.getPersistentData();
        LivingEntity target = cirno.m_5448_();
        // Position keys are written only when a live target exists; otherwise the procedure reads
        // whatever position was left from before.
        if (target != null && target.m_6084_()) {
            data.m_128347_("x_pos", target.m_20185_());
            data.m_128347_("y_pos", target.m_20186_());
            data.m_128347_("z_pos", target.m_20189_());
        }
        // cnt1, cnt2 and cnt6 are saved and zeroed so the ladder procedure starts from zero
        // counters. They are restored afterwards so other readers see their earlier values.
        double oldCnt1 = data.m_128459_("cnt1");
        double oldCnt2 = data.m_128459_("cnt2");
        double oldCnt6 = data.m_128459_("cnt6");
        data.m_128347_("cnt1", 0.0);
        data.m_128347_("cnt2", 0.0);
        data.m_128347_("cnt6", 0.0);
        TechniqueJacobsLadderProcedure.execute(sl, cirno);
        data.m_128347_("cnt1", oldCnt1);
        data.m_128347_("cnt2", oldCnt2);
        data.m_128347_("cnt6", oldCnt6);
    }

    // ===== 每 60 tick 轮换术式 =====

    private static void tickSkills(BaishaCirnoEntity cirno, CompoundTag data) {
        if (!(cirno.m_9236_() instanceof ServerLevel sl)) {
            return;
        }
        LivingEntity target = cirno.m_5448_();
        if (target == null || !target.m_6084_()) {
            return;
        }
        long now = sl.m_46467_();

        // 术式持续超过 200 tick 仍未结束则强制清理
        if (data.m_128459_("skill") != 0.0) {
            long start = data.m_128454_(SKILL_START_KEY);
            if (start == 0L) {
                data.m_128356_(SKILL_START_KEY, now);
            } else if (now - start > 200L) {
                data.m_128347_("skill", 0.0);
                cirno.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
                data.m_128356_(SKILL_START_KEY, 0L);
            }
            // Nothing new is chosen while a technique runs, even on a 60-tick boundary.
            return;
        }
        // Clearing the start tick whenever skill is 0 gives the next technique a fresh timer.
        data.m_128356_(SKILL_START_KEY, 0L);
        // Picks happen on game ticks divisible by 60, so a boundary missed while a technique runs
        // is skipped rather than deferred.
        if (now % SKILL_INTERVAL != 0L) {
            return;
        }
        // Example: stored index 4 picks 12811 and stores (4 + 1) % 5 = 0, so the next pick is 206.
        int rot = data.m_128451_(SKILL_ROT_KEY);
        double skill = SKILL_ROTATION[rot % SKILL_ROTATION.length];
        data.m_128405_(SKILL_ROT_KEY, (rot + 1) % SKILL_ROTATION.length);
        data.m_128347_("skill", skill);
        cirno.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
    }

    // ===== 召唤 / 退场 =====

    /** 在所有者身边 4 格处召唤笨蛋⑨，并给所有者主手装备天逆鉾。 */
    public static void summon(BaishaTangEntity bt) {
        if (!(bt.m_9236_() instanceof ServerLevel sl)) {
            return;
        }
        // If creation fails or yields another type, nothing spawns and the owner is not given the
        // item.
        Entity e = ModEntities.BAISHA_CIRNO.get().m_20615_(sl);
        if (!(e instanceof BaishaCirnoEntity cirno)) {
            return;
        }
        double friend = bt.getPersistentData().m_128459_("friend_num");
        // Puts the companion at a random point on a 4-block circle around the owner at the owner's
        // height; an angle of 0 places it 4 blocks along +x.
        double ang = Math.random() * Math.PI * 2;
        double dist = 4.0;
        cirno.m_7678_(bt.m_20185_() + Math.cos(ang) * dist, bt.m_20186_(), bt.m_20189_() + Math.sin(ang) * dist,
                bt.m_146908_(), 0.0F);
        // Every owner and timing key is written before the entity is added, so onEntityJoin finds
        // the owner key and keeps the companion.
        cirno.getPersistentData().m_128359_(OWNER_KEY, bt.m_20149_());
        cirno.getPersistentData().m_128347_("friend_num", friend);
        cirno.getPersistentData().m_128347_("friend_num_worker", friend);
        cirno.getPersistentData().m_128356_(SPAWN_KEY, sl.m_46467_());
        cirno.getPersistentData().m_128379_(LINE2_KEY, false);
        cirno.m_21530_();
        sl.m_7967_(cirno);

        broadcast(sl, "§b白鲨糖：来救我，⑨。");
        // The owner's main-hand item is replaced whatever it held before.
        bt.m_8061_(EquipmentSlot.MAINHAND,
                new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()));
        bt.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    }

    /** 是否已有属于该所有者且尚未退场的笨蛋⑨。 */
    public static boolean hasAliveCirno(BaishaTangEntity bt) {
        // Counts only companions within 256 blocks whose owner key matches and that are not done,
        // so one that is retiring but still in the level does not block a new summon.
        return !bt.m_9236_().m_6443_(BaishaCirnoEntity.class, bt.m_20191_().m_82400_(256.0),
                e -> bt.m_20149_().equals(e.getPersistentData().m_128461_(OWNER_KEY))
                        && !e.getPersistentData().m_128471_(DONE_KEY))
                .isEmpty();
    }

    /**
     * 退场：在敌人位置召唤黑洞，然后移除所有者与自身。
     */
    private static void finish(BaishaCirnoEntity cirno, BaishaTangEntity owner, CompoundTag data) {
        // DONE is written first, so a re-entry from the damage or tick handler while the mob is
        // being removed is ignored.
        data.m_128379_(DONE_KEY, true);

        // Outside a ServerLevel the companion is simply removed: no black hole spawns and the
        // owner stays.
        if (!(cirno.m_9236_() instanceof ServerLevel sl)) {
            cirno.m_146870_();
            return;
        }

        broadcast(sl,
                "§9笨蛋⑨：这个送给你，我们先走了。");

        // Resolved while the owner is still present, since the owner's target is the first choice.
        Vec3 enemyPos = resolveEnemyPosition(cirno, owner);

        spawnBlackHoleAt(sl, enemyPos);
        if (owner != null && owner.m_6084_()) {
            owner.m_146870_();
        }
        cirno.m_146870_();
    }

    /**
     * 黑洞生成点 = 主人的攻击目标；其次自身目标；都没有时取 48 格内最近的非同阵营生物，仍没有则取自身位置。
     */
    private static Vec3 resolveEnemyPosition(BaishaCirnoEntity cirno, BaishaTangEntity owner) {
        // 一级：主人的攻击目标
        LivingEntity target = owner != null ? owner.m_5448_() : null;
        // The companion's own target is used only when the owner is missing or its target is not
        // alive.
        if (target == null || !target.m_6084_()) {
            // 主人没有目标时改用自己的目标
            target = cirno.m_5448_();
        }
        if (target != null && target.m_6084_()) {
            return target.m_20182_();
        }
        // 二级：48 格内最近的非同阵营生物
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        // A friend_num of 0 turns off the ally skip, so with no faction every nearby living entity
        // except the companion, the owner included, is a candidate.
        double friendNum = cirno.getPersistentData().m_128459_("friend_num");
        for (LivingEntity e : cirno.m_9236_().m_6443_(LivingEntity.class, cirno.m_20191_().m_82400_(48.0),
                other -> other != cirno)) {
            // 跳过同阵营
            if (e.getPersistentData().m_128459_("friend_num") == friendNum && friendNum != 0) {
                continue;
            }
            double d = cirno.m_20280_(e);
            if (d < best) {
                best = d;
                nearest = e;
            }
        }
        // With nothing in range, the black hole lands on the companion itself.
        return nearest != null ? nearest.m_20182_() : cirno.m_20182_();
    }

    /** 黑洞击杀玩家时显示的击杀者名字。 */
    private static final Component BLACK_HOLE_KILLER_NAME = Component.m_237113_("白鲨糖和笨蛋⑨");

    /** 在 {@code pos} 生成一个隐形、无敌的九十九由基作为黑洞宿主，并施放星之怒。 */
    public static void spawnBlackHoleAt(ServerLevel level, Vec3 pos) {
        Entity e = JujutsucraftModEntities.TSUKUMO_YUKI.get().m_20615_(level);
        if (!(e instanceof TsukumoYukiEntity yuki)) {
            return;
        }
        yuki.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        yuki.m_6842_(true);
        yuki.m_20225_(true);
        yuki.m_20340_(false);
        yuki.m_6593_(BLACK_HOLE_KILLER_NAME);
        yuki.m_20331_(true);
        yuki.m_21530_();
        yuki.m_147215_(new MobEffectInstance(MobEffects.f_19600_,
                -1, 69, false, false, true), null);
        // The 400-tick Star Rage duration limits how long the host lives, because onBlackHoleTick
        // removes it once that effect is gone.
        yuki.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(),
                400, 69, false, false), null);
        CompoundTag pd = yuki.getPersistentData();
        // Every black-hole handler and isBlackHoleRelated check this marker; without it, the host
        // would be neither maintained nor stripped of drops.
        pd.m_128379_(BLACK_HOLE_YUKI_KEY, true);
        pd.m_128379_("rjjk_boss_attr_applied", true);
        // Shared technique values are set before the entity is added, and the procedure runs once
        // at once; the tick handler then rewrites skill and cnt2 on every tick.
        pd.m_128347_("skill", 915.0);
        pd.m_128347_("cnt1", 100.0);
        pd.m_128347_("cnt2", 1.0);
        pd.m_128347_("cnt3", 0.0);
        level.m_7967_(yuki);
        TechniqueStarRageProcedure.execute(level, yuki);
    }

    // ===== 黑洞宿主 =====

    /** 每 tick 维持黑洞宿主的状态并持续施放星之怒。 */
    @SubscribeEvent
    public static void onBlackHoleTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof TsukumoYukiEntity yuki)) {
            return;
        }
        if (yuki.m_9236_().f_46443_) {
            return;
        }
        CompoundTag data = yuki.getPersistentData();
        // Only hosts made by spawnBlackHoleAt carry the marker, so other Tsukumo Yuki mobs pass
        // through untouched.
        if (!data.m_128471_(BLACK_HOLE_YUKI_KEY)) {
            return;
        }
        if (!yuki.m_6084_()) {
            return;
        }
        // 星之怒效果结束后移除宿主
        if (!yuki.m_21023_(JujutsucraftModMobEffects.STAR_RAGE.get())) {
            yuki.m_146870_();
            return;
        }
        // The spawn-time flags are reapplied every tick, so a reset by other code lasts at most
        // one tick.
        yuki.m_20331_(true);
        yuki.m_6842_(true);
        yuki.m_20340_(false);
        data.m_128347_("skill", 915.0);
        data.m_128347_("cnt2", 1.0);
        TechniqueStarRageProcedure.execute(yuki.m_9236_(), yuki);
    }

    /** 黑洞宿主不掉落物品。 */
    @SubscribeEvent
    public static void onBlackHoleHostDrops(LivingDropsEvent event) {
        // The marker is checked on any entity that drops, so only marked hosts lose their drops.
        if (event.getEntity().getPersistentData().m_128471_(BLACK_HOLE_YUKI_KEY)) {
            event.getDrops().clear();
        }
    }

    /**
     * 玩家死于黑洞相关实体时，把击杀者改名，使死亡信息显示专用名字。
     */
    @SubscribeEvent
    public static void onBlackHoleKillMessage(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        // Tries two entities from the damage source in turn, then the dying player's own record,
        // and tests the first non-null one.
        Entity killer = event.getSource().m_7639_();
        if (killer == null) {
            killer = event.getSource().m_7640_();
        }
        if (killer == null) {
            killer = event.getEntity().m_21232_();
        }
        if (isBlackHoleRelated(killer)) {
            // The killer entity itself is renamed, so the name stays on it after this death.
            killer.m_6593_(BLACK_HOLE_KILLER_NAME);
            killer.m_20340_(false);
        }
    }

    /** 沿 OWNER_UUID 链最多追溯 8 层，判断实体是否源自黑洞。 */
    private static boolean isBlackHoleRelated(Entity e) {
        // Walks the OWNER_UUID chain for at most 8 entities, checking each for a BlackHoleEntity
        // or a marked host before moving to its owner. Example: an entity owned by a
        // BlackHoleEntity matches on the second pass.
        for (int i = 0; i < 8 && e != null; i++) {
            if (e instanceof BlackHoleEntity) {
                return true;
            }
            if (e instanceof TsukumoYukiEntity && e.getPersistentData().m_128471_(BLACK_HOLE_YUKI_KEY)) {
                return true;
            }
            String uuid = e.getPersistentData().m_128461_("OWNER_UUID");
            // An entity without an owner key ends the walk with false.
            if (uuid.isEmpty()) {
                return false;
            }
            if (!(e.m_9236_() instanceof ServerLevel sl)) {
                return false;
            }
            try {
                Entity next = sl.m_8791_(UUID.fromString(uuid));
                // A failed lookup or a self-owning entity stops the walk; longer cycles are cut
                // off by the 8-step limit.
                if (next == null || next == e) {
                    return false;
                }
                e = next;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }
        return false;
    }

    private static void broadcast(ServerLevel level, String text) {
        Component msg = Component.m_237113_(text);
        // Only players in this level receive the message.
        level.m_6907_().forEach(p -> p.m_5661_(msg, false));
    }

}
