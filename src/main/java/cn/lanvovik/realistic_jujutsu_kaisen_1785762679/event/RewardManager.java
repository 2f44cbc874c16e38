/*
 * Derives a player's stat reward from two sources and applies whichever ranks higher by
 * rewardScore. The sources are a grade stored in persistent data and the level of the
 * SUKUNA_EFFECT effect. The chosen vector sets base max health, base armor, a permanent Strength
 * effect and the curse energy cap in the jujutsucraft player capability. refresh records a
 * signature of what it applied, so later calls skip unchanged rewards and refill health only on an
 * upgrade. Grade advancements are granted, revoked and read through the server's advancement
 * manager. A separate routine snapshots curse energy on each call and restores it for a fixed
 * number of calls after a technique change.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Sukuna 奖励：官位线（GRADE_KEY 1=特级，2=超越）与指级线（SUKUNA_EFFECT 层数 1..20）各给一组
 * {最大生命 SP, 力量放大器 DMG, 护甲 AR, 咒力总池}，取 rewardScore 更高的一组生效。
 */
public final class RewardManager {
    private RewardManager() {}

    /** 官位等级的 key：1=top，2=transcend。 */
    public static final String GRADE_KEY = "rjjk_grade_level";

    /** 应用奖励时记录的指级；无奖励时为 0。 */
    public static final String FINGER_LEVEL_KEY = "rjjk_sukuna_buff_level";

    /**
     * Holds the signature last written by applyReward, such as R180-29-30, or NONE. An absent key
     * reads as an empty string, which never equals a computed signature.
     */
    private static final String ACTIVE_REWARD_KEY = "rjjk_active_reward";
    /**
     * Fixed modifier ids. applyReward removes any modifier with these ids from health and armor
     * before it sets base values, and it never adds them back.
     */
    private static final UUID SUKUNA_HP_MOD = UUID.fromString("7b1d8f2c-3e5d-4a6f-9c3d-0e1b8a4f5d41");
    private static final UUID SUKUNA_ARMOR_MOD = UUID.fromString("7b1d8f2c-3e5d-4a6f-9c3d-0e1b8a4f5d42");

    /** 指级 buff 表：{SP, DMG 放大器, AR, 咒力总池}；咒力池 >0 时设成该值；index = 指数-1。 */
    private static final double[][] FINGER_BUFFS = {
            {80, 13, 10, 4000},     // 1st
            {100, 15, 13, 5000},    // 2nd
            {120, 20, 15, 7000},    // 3rd
            {140, 24, 18, 8000},    // 4th
            {150, 27, 20, 10000},   // 5th
            {170, 29, 22, 12000},   // 6th
            {180, 31, 24, 13000},   // 7th
            {190, 33, 26, 14000},   // 8th
            {200, 35, 28, 15000},   // 9th
            {210, 37, 30, 17000},   // 10th
            {230, 38, 31, 18000},   // 11th
            {250, 40, 32, 19000},   // 12th
            {270, 42, 32, 19000},   // 13th
            {290, 44, 33, 20000},   // 14th
            {310, 47, 34, 25000},   // 15th
            {330, 48, 35, 28000},   // 16th
            {350, 49, 36, 29000},   // 17th
            {370, 51, 38, 30000},   // 18th
            {400, 54, 40, 35000},   // 19th
            {500, 59, 45, 40000},   // 20th
    };

    /** 节级 1=真·特级术师 2=真·超越特级术师。 */
    private static final int GRADE_TOP = 1;
    /**
     * Other methods compare grades with >=, so the transcend value must stay numerically above the
     * top value.
     */
    private static final int GRADE_TRANSCEND = 2;
    /**
     * Looked up by id on the server. If no advancement has this id, granting, revoking and the
     * done check do nothing or report not done.
     */
    private static final ResourceLocation TOP_GRADE_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen_1785762679", "top_special_grade_sorcerer");
    private static final ResourceLocation TRANSCEND_GRADE_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen_1785762679", "transcend_special_grade_sorcerer");
    /**
     * Grant and revoke both act on this one criterion only.
     */
    private static final String GRADE_CRITERION = "reward";

    /** 官位线奖励 {SP, DMG 放大器, AR, 咒力总池}；-1 = 不改动咒力池。 */
    private static final double[] TOP_GRADE_REWARD = {180.0, 29.0, 30.0, -1};
    /**
     * Index 3 is -1, so setCurseEnergy is skipped for grade rewards. For grade 2 the cap is raised
     * by applyTranscendCurseEnergyFloor instead.
     */
    private static final double[] TRANSCEND_REWARD = {300.0, 49.0, 35.0, -1};

    /** 天与咒缚（术式 -1 且已获 completely_physically_gifted 成就）的官位线奖励。 */
    private static final double[] MAKI_TOP_GRADE_REWARD = {180.0, 36.0, 30.0, -1};
    /**
     * These differ from the plain grade vectors only in the Strength amplifier: 36 instead of 29,
     * and 59 instead of 49.
     */
    private static final double[] MAKI_TRANSCEND_REWARD = {300.0, 59.0, 35.0, -1};
    /**
     * Compared with == against both technique slots, which works because the ids are whole
     * numbers.
     */
    private static final double MAKI_TECHNIQUE_ID = -1;
    /**
     * Checked only for a ServerPlayer, so a client-side player never matches the
     * heavenly-restriction case.
     */
    private static final ResourceLocation MAKI_HEAVENLY_ADVANCEMENT = new ResourceLocation("jujutsucraft", "completely_physically_gifted");

    /** 持有术式 7 时的超越官位奖励。 */
    private static final double[] KASHIMO_TRANSCEND_REWARD = {300.0, 44.0, 35.0, -1};
    /**
     * Used only for grade 2. At grade 1, technique 7 still gets TOP_GRADE_REWARD.
     */
    private static final double KASHIMO_TECHNIQUE_ID = 7;

    /** 超越官位的咒力总池下限。 */
    private static final double TRANSCEND_CURSE_ENERGY_FLOOR = 10000.0;
    /** 超越官位且持有术式 5 时的咒力总池下限。 */
    private static final double TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU = 20000.0;
    /**
     * Checked by applyTranscendCurseEnergyFloor and by resetCurseEnergyToNatural, in either
     * technique slot.
     */
    private static final double OKKOTSU_TECHNIQUE_ID = 5;

    /** 切换术式时保留咒力用的持久化 key。 */
    private static final String TECH_SEEN_FLAG_KEY = "rjjk_tech_seen";
    /**
     * The technique ids seen on the last call; any difference marks a switch. TECH_SEEN_FLAG_KEY
     * keeps the first call from counting the default 0 values as a switch.
     */
    private static final String TECH_SEEN1_KEY = "rjjk_tech_seen1";
    private static final String TECH_SEEN2_KEY = "rjjk_tech_seen2";
    /**
     * Curse energy and cap stored at the end of the previous call. They become the restore target
     * when a switch is seen.
     */
    private static final String TECH_PREV_POWER_KEY = "rjjk_tech_prev_power";
    private static final String TECH_PREV_MAX_KEY = "rjjk_tech_prev_max";
    /**
     * Restore targets of an active guard and how many calls it has left.
     */
    private static final String TECH_GUARD_POWER_KEY = "rjjk_tech_guard_power";
    private static final String TECH_GUARD_MAX_KEY = "rjjk_tech_guard_max";
    private static final String TECH_GUARD_TICKS_KEY = "rjjk_tech_guard_ticks";
    /**
     * The counter drops by one per preserveCurseAcrossTechniqueSwitch call, so the guard's real
     * duration depends on how often the caller runs it.
     */
    private static final int TECH_GUARD_DURATION = 20;

    /** 最终官位等级，0/1/2。 */
    public static int getGradeLevel(Player player) {
        // An absent key reads as 0. The value is not clamped, and computeReward gives a grade
        // vector only for exactly 1 or 2.
        return player.getPersistentData().m_128451_(GRADE_KEY);
    }

    /** 当前指级：0=无 SUKUNA_EFFECT，否则为放大器+1，上限 20。 */
    public static int getFingerLevel(Player player) {
        MobEffectInstance inst = player.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (inst == null)
            return 0;
        int amp = inst.m_19564_();
        // A negative amplifier counts as no effect, which keeps fingers - 1 a valid index.
        if (amp < 0)
            return 0;
        // Amplifier 0 gives level 1. Amplifier 25 is capped at 19 and gives level 20, so fingers -
        // 1 always falls within FINGER_BUFFS rows 0..19.
        return Math.min(amp, 19) + 1;
    }

    /** 当前采用奖励的力量放大器；无奖励或两极石生效时为 -1。 */
    public static int getRewardStrengthAmplifier(Player player) {
        // Matches refresh, which also changes nothing while this state holds.
        if (BipolarStoneHandler.isBipolarPowered(player)) {
            return -1;
        }
        double[] r = computeReward(player);
        // Index 1 is the amplifier, and the cast truncates, so 29.0 gives 29.
        return r == null ? -1 : (int) r[1];
    }

    /** 按官位赋予对应成就。 */
    public static void grantGradeAdvancement(ServerPlayer sp, int grade) {
        // The two checks are independent, so grade 2 grants both advancements, lower one first.
        if (grade >= GRADE_TOP) grantAdvancement(sp, TOP_GRADE_ADVANCEMENT);
        if (grade >= GRADE_TRANSCEND) grantAdvancement(sp, TRANSCEND_GRADE_ADVANCEMENT);
    }

    /** 撤销高于给定官位的成就，高级先撤。 */
    public static void revokeGradeAdvancement(ServerPlayer sp, int grade) {
        // Grade 0 revokes both, transcend first. Grade 1 revokes only transcend, and grade 2
        // revokes nothing.
        if (grade < GRADE_TRANSCEND) revokeAdvancement(sp, TRANSCEND_GRADE_ADVANCEMENT);
        if (grade < GRADE_TOP) revokeAdvancement(sp, TOP_GRADE_ADVANCEMENT);
    }

    /** 按已获成就补齐官位等级，只升不降。 */
    public static void syncGradeFromAdvancements(ServerPlayer sp) {
        int grade = 0;
        // Transcend is tested first, so a player holding both advancements gets grade 2.
        if (isAdvancementDone(sp, TRANSCEND_GRADE_ADVANCEMENT)) grade = GRADE_TRANSCEND;
        else if (isAdvancementDone(sp, TOP_GRADE_ADVANCEMENT)) grade = GRADE_TOP;
        // Only raises the grade. A stored 2 stays 2 even when only the top advancement is done.
        if (grade > sp.getPersistentData().m_128451_(GRADE_KEY)) {
            sp.getPersistentData().m_128405_(GRADE_KEY, grade);
        }
    }

    /** 授予成就的 reward 条件。 */
    private static void grantAdvancement(ServerPlayer sp, ResourceLocation loc) {
        // A null server or unknown id leaves progress unchanged.
        MinecraftServer srv = sp.m_20194_();
        if (srv == null) return;
        Advancement adv = srv.m_129889_().m_136041_(loc);
        if (adv == null) return;
        sp.m_8960_().m_135988_(adv, GRADE_CRITERION);
    }

    /** 撤销成就的 reward 条件。 */
    private static void revokeAdvancement(ServerPlayer sp, ResourceLocation loc) {
        MinecraftServer srv = sp.m_20194_();
        if (srv == null) return;
        Advancement adv = srv.m_129889_().m_136041_(loc);
        if (adv == null) return;
        sp.m_8960_().m_135998_(adv, GRADE_CRITERION);
    }

    /** 成就是否已完成。 */
    private static boolean isAdvancementDone(ServerPlayer sp, ResourceLocation loc) {
        MinecraftServer srv = sp.m_20194_();
        if (srv == null) return false;
        Advancement adv = srv.m_129889_().m_136041_(loc);
        // Done means the player's whole progress for that advancement is complete. The reward
        // criterion alone may not be enough if the advancement defines others.
        return adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
    }

    /** 按当前官位与指级重算最大生命、护甲、力量效果与咒力总池。 */
    public static void refresh(Player player) {
        // Runs only on the logical server and returns at once on a client-side level.
        if (player.m_9236_().f_46443_)
            return;
        if (BipolarStoneHandler.isBipolarPowered(player)) {
            return;
        }
        // Requires technique -1 in either slot and grade 1 or higher. Unlike computeReward's
        // check, it does not need the advancement.
        boolean maki0 = isMakiTechnique(player) && getGradeLevel(player) >= GRADE_TOP;
        // 术式 -1 且有官位时咒力归零，否则应用超越官位的咒力下限
        if (maki0) enforceMakiZeroCurseEnergy(player);
        else applyTranscendCurseEnergyFloor(player);
        // The floor or zeroing is applied before this. If a finger vector wins, its pool
        // overwrites the floor later in this call.
        double[] reward = computeReward(player);
        // 签名由生命、放大器、护甲组成，同一组数值对应同一签名
        String sig = reward == null ? "NONE"
                : "R" + (long) reward[0] + "-" + (long) reward[1] + "-" + (long) reward[2];
        // Empty on the first call, which sends it to applyReward.
        String prevSig = player.getPersistentData().m_128461_(ACTIVE_REWARD_KEY);
        // 签名未变且属性仍匹配时只补咒力与力量，不重设生命
        if (sig.equals(prevSig) && statsMatch(player, reward)) {
            // Fast path: base health is left alone, so current health is not refilled. Pool and
            // Strength are reasserted each call, which restores them if they changed elsewhere.
            if (reward != null) {
                // Skipped for maki0, whose pool is held at zero. Grade vectors carry -1 and skip
                // it too.
                if (!maki0 && reward[3] > 0)
                    setCurseEnergy(player, reward[3]);
                enforceRewardStrength(player, reward[1]);
            }
            // Also covers a null reward, where nothing else in this branch runs.
            if (maki0) enforceMakiZeroCurseEnergy(player);
            return;
        }
        // Reached when the signature changed or when base health or armor no longer equals the
        // vector.
        applyReward(player, reward, sig, prevSig);
        // Must follow applyReward, which may have just set a finger vector's pool above zero.
        if (maki0) enforceMakiZeroCurseEnergy(player);
    }

    /** 算本人当前奖励向量，两线取 rewardScore 更高者；都无返 null。 */
    private static double[] computeReward(Player player) {
        int grade = getGradeLevel(player);
        double[] gradeReward = null;
        // The -1 check here also needs the advancement, so a technique -1 player without it gets
        // the normal grade vector.
        if (grade == GRADE_TOP) gradeReward = isMakiHeavenlyRestriction(player) ? MAKI_TOP_GRADE_REWARD : TOP_GRADE_REWARD;
        else if (grade == GRADE_TRANSCEND) gradeReward = isMakiHeavenlyRestriction(player) ? MAKI_TRANSCEND_REWARD
                : isKashimoTechnique(player) ? KASHIMO_TRANSCEND_REWARD : TRANSCEND_REWARD;

        int fingers = getFingerLevel(player);
        // Level n maps to row n - 1, so level 5 gives {150, 27, 20, 10000}.
        double[] fingerReward = fingers > 0 ? FINGER_BUFFS[fingers - 1] : null;

        if (gradeReward == null)
            return fingerReward;
        if (fingerReward == null)
            return gradeReward;
        // Grade 1 {180,29,30} scores 29,180,030. Six fingers {170,29,22} score 29,170,022 and
        // lose, while seven fingers {180,31,24} score 31,180,024 and win. Equal scores go to the
        // grade vector.
        return rewardScore(fingerReward) > rewardScore(gradeReward) ? fingerReward : gradeReward;
    }

    /** 排序键：字典序 DMG > SP > AR（编码 long）。 */
    private static long rewardScore(double[] r) {
        // SP and AR each get three decimal digits, so both must stay below 1000 for the order to
        // hold. Every table here stays within that, at most 500 and 45.
        return (long) r[1] * 1_000_000L + (long) r[0] * 1_000L + (long) r[2];
    }

    /** 签名 "R{SP}-{DMG}-{AR}" 的排序键；无效/NONE 返 -1。 */
    private static long scoreOfSig(String sig) {
        if (sig == null || sig.isEmpty() || "NONE".equals(sig))
            return -1;
        try {
            // Drops the leading R, so R180-29-30 splits into 180, 29, 30. These are reordered to
            // match rewardScore as DMG, SP, AR.
            String[] p = sig.substring(1).split("-");
            return Long.parseLong(p[1]) * 1_000_000L + Long.parseLong(p[0]) * 1_000L + Long.parseLong(p[2]);
        } catch (RuntimeException e) {
            // Malformed text, such as too few parts or non-numeric parts, scores -1 like NONE, so
            // any real reward counts as a gain.
            return -1;
        }
    }

    /** 基础生命与护甲是否仍符合目标向量；reward=null 时视为匹配。 */
    private static boolean statsMatch(Player player, double[] reward) {
        if (reward == null)
            return true;
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeInstance ar = player.m_21051_(Attributes.f_22284_);
        // A missing attribute counts as a mismatch, which sends refresh to applyReward.
        if (hp == null || ar == null)
            return false;
        // Compares base values rather than totals, so modifiers added elsewhere do not force a
        // reapply. Exact equality holds because applyReward writes these same values.
        return hp.m_22115_() == reward[0] && ar.m_22115_() == reward[2];
    }

    /** 应用或撤除奖励；新奖励更高时补满生命。 */
    private static void applyReward(Player player, double[] reward, String sig, String prevSig) {
        // True only for a stored signature that is neither empty nor NONE.
        boolean prevWasReward = prevSig != null && !prevSig.isEmpty() && !"NONE".equals(prevSig);
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeInstance ar = player.m_21051_(Attributes.f_22284_);
        if (reward == null) {
            // Modifiers with the fixed ids are removed on both paths.
            if (hp != null && hp.m_22111_(SUKUNA_HP_MOD) != null)
                hp.m_22120_(SUKUNA_HP_MOD);
            if (ar != null && ar.m_22111_(SUKUNA_ARMOR_MOD) != null)
                ar.m_22120_(SUKUNA_ARMOR_MOD);
            // 曾持有奖励：恢复默认生命与护甲，撤力量效果
            if (prevWasReward) {
                // Resets to 20 health and 0 armor, then clamps current health to the new maximum.
                // Strength is removed only here, so a player who never had a reward keeps Strength
                // from other sources.
                if (hp != null)
                    hp.m_22100_(20.0);
                if (ar != null)
                    ar.m_22100_(0.0);
                player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
                player.m_21195_(MobEffects.f_19600_);
            }
            // Zero marks no reward for FINGER_LEVEL_KEY.
            player.getPersistentData().m_128405_(FINGER_LEVEL_KEY, 0);
        } else {
            // A first reward is compared against -1 and always refills. Going from R180-29-30 to
            // seven fingers also refills, while a downgrade keeps current health.
            boolean betterGain = rewardScore(reward) > scoreOfSig(prevSig);
            if (hp != null) {
                if (hp.m_22111_(SUKUNA_HP_MOD) != null)
                    hp.m_22120_(SUKUNA_HP_MOD);
                hp.m_22100_(reward[0]); // 基础最大生命 = SP
            }
            if (ar != null) {
                if (ar.m_22111_(SUKUNA_ARMOR_MOD) != null)
                    ar.m_22120_(SUKUNA_ARMOR_MOD);
                ar.m_22100_(reward[2]);
            }
            if (betterGain)
                player.m_21153_(player.m_21233_());
            // 力量效果不低于采用线的放大器
            enforceRewardStrength(player, reward[1]);
            // Stores the live finger level even when the grade vector won, so this can be nonzero
            // under a grade reward.
            player.getPersistentData().m_128405_(FINGER_LEVEL_KEY, getFingerLevel(player));
            // 咒力总池：>0 时设成该值
            if (reward[3] > 0)
                setCurseEnergy(player, reward[3]);
        }
        // Written last on both paths, so the next refresh compares against this signature.
        player.getPersistentData().m_128359_(ACTIVE_REWARD_KEY, sig);
    }

    /** 设咒力总池=值（写 cap 字段 PlayerCursePowerMAX 并同步客户端）。 */
    private static void setCurseEnergy(Player player, double maxCe) {
        // Does nothing if the capability is absent. It writes and syncs only on change, avoiding a
        // sync on every refresh.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            if (cap.PlayerCursePowerMAX == maxCe)
                return;
            cap.PlayerCursePowerMAX = maxCe;
            cap.syncPlayerVariables(player);
        });
    }

    /** 力量效果放大器不低于目标值，已有更高的保留。 */
    private static void enforceRewardStrength(Player player, double targetAmp) {
        // When this persistent flag is set, an existing effect is neither raised nor replaced.
        if (player.getPersistentData().m_128471_("rjjk_binding_override"))
            return; // 外部覆盖强度时不处理
        MobEffectInstance cur = player.m_21124_(MobEffects.f_19600_);
        // Only a missing effect or a lower amplifier is replaced. An equal or higher one stays,
        // even if it is timed.
        if (cur == null || cur.m_19564_() < (int) targetAmp) {
            // 永久、无粒子、显示图标的力量效果
            player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, (int) targetAmp, false, false, true), null);
        }
    }

    // ============ 超越官位：咒力总池下限 ============

    /** 超越官位时把咒力总池抬到下限（持有术式 5 时更高），只抬不降。 */
    private static void applyTranscendCurseEnergyFloor(Player player) {
        // Only grade 2 has a floor; grade 1 gets none.
        if (getGradeLevel(player) != GRADE_TRANSCEND) return;
        boolean okk = isOkkotsuTechnique(player);
        double floor = okk ? TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU : TRANSCEND_CURSE_ENERGY_FLOOR;
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // A 6000 cap becomes 10000, or 20000 with technique 5. A 12000 cap is kept.
            if (cap.PlayerCursePowerMAX < floor) { cap.PlayerCursePowerMAX = floor; cap.syncPlayerVariables(player); }
        });
    }

    /** 切换术式后的保护：术式变化时，在 TECH_GUARD_DURATION 次调用内把咒力与总池恢复到切换前的值。 */
    public static void preserveCurseAcrossTechniqueSwitch(Player player) {
        // Without the capability, no snapshot or guard update happens.
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap == null) return;
        CompoundTag nbt = player.getPersistentData();
        // 术式 -1 且有官位：清除保护，只记录当前术式
        if (isMakiTechnique(player) && getGradeLevel(player) >= GRADE_TOP) {
            // Drops the guard and previous values and zeroes the counter, but still records the
            // ids. A later switch away then reads a previous power of 0 and starts no guard.
            nbt.m_128473_(TECH_GUARD_POWER_KEY); nbt.m_128473_(TECH_GUARD_MAX_KEY);
            nbt.m_128473_(TECH_PREV_POWER_KEY); nbt.m_128473_(TECH_PREV_MAX_KEY); nbt.m_128405_(TECH_GUARD_TICKS_KEY, 0);
            nbt.m_128379_(TECH_SEEN_FLAG_KEY, true);
            nbt.m_128347_(TECH_SEEN1_KEY, cap.PlayerCurseTechnique); nbt.m_128347_(TECH_SEEN2_KEY, cap.PlayerCurseTechnique2);
            return;
        }
        double id1 = cap.PlayerCurseTechnique, id2 = cap.PlayerCurseTechnique2;
        boolean seen = nbt.m_128471_(TECH_SEEN_FLAG_KEY);
        // On the very first call the flag is unset, so the ids are only recorded.
        boolean techSwitch = seen && (id1 != nbt.m_128459_(TECH_SEEN1_KEY) || id2 != nbt.m_128459_(TECH_SEEN2_KEY));
        if (techSwitch) {
            double sp = nbt.m_128459_(TECH_PREV_POWER_KEY), sm = nbt.m_128459_(TECH_PREV_MAX_KEY);
            // Needs a recorded power above 0, so a switch right after the snapshot was cleared
            // starts no guard.
            if (sp > 0) {
                // 以切换前记录的值作为保护值，与已有保护取较大者
                nbt.m_128347_(TECH_GUARD_POWER_KEY, Math.max(sp, nbt.m_128451_(TECH_GUARD_TICKS_KEY) > 0 ? nbt.m_128459_(TECH_GUARD_POWER_KEY) : 0));
                nbt.m_128347_(TECH_GUARD_MAX_KEY, Math.max(sm, nbt.m_128451_(TECH_GUARD_TICKS_KEY) > 0 ? nbt.m_128459_(TECH_GUARD_MAX_KEY) : 0));
                // Each switch restarts the window at full length.
                nbt.m_128405_(TECH_GUARD_TICKS_KEY, TECH_GUARD_DURATION);
            }
        }
        nbt.m_128379_(TECH_SEEN_FLAG_KEY, true);
        nbt.m_128347_(TECH_SEEN1_KEY, id1); nbt.m_128347_(TECH_SEEN2_KEY, id2);
        // 保护期内恢复被降低的咒力与总池
        int ticks = nbt.m_128451_(TECH_GUARD_TICKS_KEY);
        double gp = nbt.m_128459_(TECH_GUARD_POWER_KEY), gm = nbt.m_128459_(TECH_GUARD_MAX_KEY);
        // With a guard of 1200/3000 and current values of 1000/2000, the cap becomes 3000 and
        // power becomes 1200. The counter then drops from 20 to 19.
        if (ticks > 0) {
            boolean dirty = false;
            if (gm > cap.PlayerCursePowerMAX) { cap.PlayerCursePowerMAX = gm; dirty = true; }
            // Power is clamped to the cap just set, so it never exceeds the maximum.
            if (gp > cap.PlayerCursePower) { cap.PlayerCursePower = Math.min(gp, cap.PlayerCursePowerMAX); dirty = true; }
            if (dirty) cap.syncPlayerVariables(player);
            ticks--; nbt.m_128405_(TECH_GUARD_TICKS_KEY, ticks);
        }
        // 记录本次的值，保护期内不低于保护值
        double sav = Math.max(cap.PlayerCursePower, ticks > 0 ? gp : 0);
        double sam = Math.max(cap.PlayerCursePowerMAX, ticks > 0 ? gm : 0);
        nbt.m_128347_(TECH_PREV_POWER_KEY, sav); nbt.m_128347_(TECH_PREV_MAX_KEY, sam);
    }

    /** 把咒力总池与咒力重设为按等级计算的自然值（超越官位不低于下限），并清除切换保护。 */
    public static void resetCurseEnergyToNatural(Player player) {
        if (player.m_9236_().f_46443_) return;
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap == null) return;
        // PlayerCursePowerFormer 100 at PlayerLevel 9 gives round(11 / 1.1) = 10, so the result is
        // 1000.
        double nat = cap.PlayerCursePowerFormer * Math.round((2.0 + cap.PlayerLevel) / 1.1);
        if (getGradeLevel(player) == GRADE_TRANSCEND)
            nat = Math.max(nat, isOkkotsuTechnique(player) ? TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU : TRANSCEND_CURSE_ENERGY_FLOOR);
        // Current power is forced to the cap too, replacing any higher or lower value.
        cap.PlayerCursePowerMAX = nat; cap.PlayerCursePower = nat; cap.syncPlayerVariables(player);
        // Runs after the reset so the new values become the snapshot, which keeps a guard from
        // undoing the reset.
        clearTechniqueSwitchCurseGuard(player);
    }

    /** 清除切换保护，并把当前术式与咒力记为最新快照。 */
    public static void clearTechniqueSwitchCurseGuard(Player player) {
        CompoundTag nbt = player.getPersistentData();
        // Only the guard is dropped. Seen ids and previous values are overwritten with current
        // state, so the next preserve call sees a switch only if the technique changes after this.
        nbt.m_128405_(TECH_GUARD_TICKS_KEY, 0);
        nbt.m_128473_(TECH_GUARD_POWER_KEY); nbt.m_128473_(TECH_GUARD_MAX_KEY);
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap != null) {
            nbt.m_128379_(TECH_SEEN_FLAG_KEY, true);
            nbt.m_128347_(TECH_SEEN1_KEY, cap.PlayerCurseTechnique); nbt.m_128347_(TECH_SEEN2_KEY, cap.PlayerCurseTechnique2);
            nbt.m_128347_(TECH_PREV_POWER_KEY, cap.PlayerCursePower); nbt.m_128347_(TECH_PREV_MAX_KEY, cap.PlayerCursePowerMAX);
        }
    }

    private static boolean isOkkotsuTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap == null)
            return false;
        // Either technique slot counts, here and in isKashimoTechnique.
        return cap.PlayerCurseTechnique == OKKOTSU_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == OKKOTSU_TECHNIQUE_ID;
    }

    private static boolean isKashimoTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap == null)
            return false;
        return cap.PlayerCurseTechnique == KASHIMO_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == KASHIMO_TECHNIQUE_ID;
    }

    private static boolean isMakiHeavenlyRestriction(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (cap == null || (cap.PlayerCurseTechnique != MAKI_TECHNIQUE_ID && cap.PlayerCurseTechnique2 != MAKI_TECHNIQUE_ID))
            return false;
        // Always false for non-server players, so client-side computeReward never picks the MAKI
        // vectors.
        if (player instanceof ServerPlayer sp) {
            MinecraftServer srv = sp.m_20194_();
            if (srv == null) return false;
            var adv = srv.m_129889_().m_136041_(MAKI_HEAVENLY_ADVANCEMENT);
            return adv != null && sp.m_8960_().m_135996_(adv).m_8193_();
        }
        return false;
    }

    /** 是否持有术式 -1。 */
    public static boolean isMakiTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Needs no advancement, unlike isMakiHeavenlyRestriction.
        return cap != null && (cap.PlayerCurseTechnique == MAKI_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == MAKI_TECHNIQUE_ID);
    }

    /** 咒力总池与咒力归零，有变化时同步。 */
    private static void enforceMakiZeroCurseEnergy(Player player) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // Syncs only when a value was nonzero, so repeated calls from refresh do not resync.
            if (cap.PlayerCursePowerMAX != 0 || cap.PlayerCursePower != 0) {
                cap.PlayerCursePowerMAX = 0; cap.PlayerCursePower = 0;
                cap.syncPlayerVariables(player);
            }
        });
    }
}
