/*
 * Runs the server-side behaviour of a BarryAllenEntity on each living tick. On the first tick it
 * writes its attributes once, and on every tick it keeps four permanent effects in place. When no
 * blocking effect is present, it then finds a target, waits for a cooldown, and starts a random
 * skill by writing its id to the persistent "skill" double and adding CURSED_TECHNIQUE. The
 * one-time stats flag, the absolute-time cooldown and the "skill" value all live in the entity's
 * persistent data. A new cast can only start once "skill" is back to 0 and CURSED_TECHNIQUE is
 * gone.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BarryAllenEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Barry 服务端 AI：
 * <ul>
 *   <li>800/20/0/0.5 属性；力量33、抗性4、急迫10（无粒子常驻）。</li>
 *   <li>技能池 13000-13008（写入 NBT {@code skill}）。</li>
 *   <li>释放冷却 80 ticks；无目标时不释放。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BarryAllenHandler {

    private BarryAllenHandler() {
    }

    // ====== 属性常量 ======
    private static final double BARRY_MAX_HEALTH = 800.0;
    /**
     * Armor, toughness and movement speed become attribute base values only once, in applyStats,
     * on the first tick that reaches it.
     */
    private static final double BARRY_ARMOR = 20.0;
    private static final double BARRY_ARMOR_TOUGHNESS = 0.0;
    private static final double BARRY_MOVEMENT_SPEED = 0.5;

    /** 力量 33（MC 等级 32）。 */
    private static final int BARRY_STRENGTH_AMPLIFIER = 32;
    /** 抗性 4（MC 等级 3）。 */
    private static final int BARRY_RESISTANCE_AMPLIFIER = 3;

    // ====== 标记 ======
    private static final String KEY_STATS_APPLIED = "rjjk_barry_stats_applied";

    // ====== 释放冷却 ======
    /** Barry 释放 CD（ticks）—— 80 ticks = 4 秒。 */
    private static final long CAST_COOLDOWN_TICKS = 80L;
    /** NBT key：下次允许释放的 {@code gameTime} 绝对 tick。 */
    private static final String KEY_CAST_CD = "rjjk_barry_cast_cd";

    // ====== 技能池 ======
    private static final double TECHNIQUE_ID = 130.0;
    /**
     * Amplifier 9 shows as level 10, following the same display-is-amplifier-plus-one rule as the
     * strength and resistance constants.
     */
    private static final int BARRY_HASTE_AMPLIFIER = 9;
    /**
     * Each cast picks one entry uniformly by index over the array length. The values are doubles
     * because they are stored directly in the "skill" NBT double.
     */
    private static final double[] SKILL_POOL = new double[] {
        13000.0,
        13001.0,
        13002.0,
        13004.0,
        13005.0,
        13006.0,
        13007.0,
        13008.0
    };

    /**
     * Written as the f_22277_ base value in applyStats. The target search in nearestPlayer uses
     * the same 100 in squared form, as 10000.0.
     */
    private static final double ENGAGEMENT_RANGE = 100.0;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof BarryAllenEntity barry)) return;
        // Returns when the level's f_46443_ flag is true, so NBT writes, effects and casting only
        // happen while it is false.
        if (barry.m_9236_().f_46443_) return;

        CompoundTag tag = barry.getPersistentData();

        // ---- 一次性属性应用 ----
        if (!tag.m_128471_(KEY_STATS_APPLIED)) {
            // The flag is set before applyStats, so later ticks skip that call. Without the flag,
            // applyStats would refill health to the maximum on every tick.
            tag.m_128379_(KEY_STATS_APPLIED, true);
            applyStats(barry);
        }

        // ---- 力量 33（常驻，无粒子） ----
        ensureStrengthEffect(barry);
        // ---- 抗性 4（常驻，无粒子） ----
        ensureResistanceEffect(barry);
        // ---- 神速效果常驻 ----
        ensureFlashAura(barry);
        // ---- 急迫（常驻，无粒子） ----
        ensureHasteEffect(barry);

        // ---- 不稳定 / 术式封印：跳过 AI 逻辑 ----
        if (barry.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) return;
        // While UNSTABLE or CANCEL_CURSED_TECHNIQUE is present, the effects above are still
        // refreshed, but no targeting, pathing or casting happens.
        if (barry.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return;

        // ---- 复用当前目标，否则改为最近的玩家 ----
        LivingEntity target = ensureTarget(barry);
        // ensureTarget can hand back a live but distant target it failed to replace, so only a
        // null or dead result stops the cast here.
        if (target == null || !target.m_6084_()) return;

        // ---- 当前正在释放术式：跳过本 tick ----
        if (isCasting(barry)) return;

        // ---- CD 门控 ----
        long now = barry.m_9236_().m_46467_();
        // The lock is stamped before castSkill runs. For example, a cast at game time 1000 stores
        // 1080, so ticks 1000 to 1079 return here and 1080 may cast again.
        if (now < tag.m_128454_(KEY_CAST_CD)) return;
        // 应用 CD 锁
        tag.m_128356_(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);

        // ---- 随机选技并释放 ----
        double skill = SKILL_POOL[barry.m_9236_().f_46441_.m_188503_(SKILL_POOL.length)];

        castSkill(barry, skill);

    }

    // ================= 释放 / 目标 =================

    /**
     * 判定 Barry 当前是否「正在释放术式」：
     * <ul>
     *   <li>有 {@code cursed_technique} 效果；或</li>
     *   <li>NBT {@code skill != 0}。</li>
     * </ul>
     *
     * <p>任一满足则跳过本 tick，避免重复释放。
     */
    private static boolean isCasting(BarryAllenEntity barry) {
        // Either signal alone counts as casting, so clearing only one of them still blocks a new
        // cast.
        return barry.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
            || barry.getPersistentData().m_128459_("skill") != 0.0;
    }

    /**
     * 标准释放：朝向目标 → 写 skill + 上 cursed_technique。
     */
    private static void castSkill(BarryAllenEntity barry, double skill) {
        // The target is read again from the entity, and facing only happens if that target passes
        // m_6084_. The skill is still written either way.
        LivingEntity target = barry.m_5448_();
        if (target != null && target.m_6084_()) {
            faceToward(barry, target);
        }
        ResetCounterProcedure.execute(barry);
        barry.getPersistentData().m_128347_("skill", skill);
        // Integer.MAX_VALUE duration with amplifier 0 and both flags false. Together with the
        // non-zero "skill", this makes isCasting true on every following tick.
        barry.m_147215_(new MobEffectInstance(
            JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    /**
     * Keeps the current target while it is alive and within 10000.0. Otherwise it switches to
     * nearestPlayer's result. If no player qualifies, a dead old target is cleared and null is
     * returned, while a live but distant old target is kept. A target that survives these checks
     * gets a new m_5624_ path at 1.4 when it is past 4.0 and m_26571_ holds.
     */
    private static LivingEntity ensureTarget(BarryAllenEntity barry) {
        LivingEntity target = barry.m_5448_();
        // 目标失效（死 / 超远 / 空）→ 重抓最近玩家
        if (target == null || !target.m_6084_() || barry.m_20280_(target) > 10000.0) {
            LivingEntity nearest = nearestPlayer(barry);
            if (nearest != null) {
                barry.m_6710_(nearest);
                target = nearest;
            } else if (target != null && !target.m_6084_()) {
                barry.m_6710_(null);
                return null;
            }
        }
        // ---- 目标有效且距离较远、当前寻路已结束时，重新寻路靠近 ----
        if (target != null && target.m_6084_()) {
            if (barry.m_20280_(target) > 4.0 && barry.m_21573_().m_26571_()) {
                barry.m_21573_().m_5624_(target, 1.4);
            }
            return target;
        }
        return null;
    }

    /**
     * Scans every player from m_6907_, skipping any that fail m_6084_ or return true for m_7500_
     * or m_5833_. Because the comparison is strict, players at 10000.0 or beyond are never chosen
     * and ties keep the earlier player. The result is null when nobody qualifies.
     */
    private static LivingEntity nearestPlayer(BarryAllenEntity barry) {
        Player best = null;
        double bestD = 10000.0; // 100^2
        for (Player p : barry.m_9236_().m_6907_()) {
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            double d = barry.m_20280_(p);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    // ================= 效果 / 属性 =================

    /**
     * 急迫（amplifier = 9），永久持续、无粒子。
     */
    private static void ensureHasteEffect(LivingEntity barry) {
        MobEffectInstance current = barry.m_21124_(MobEffects.f_19598_);
        // The effect is re-added whenever it is missing, has another amplifier, or has a duration
        // other than -1. This check runs on every tick.
        if (current == null || current.m_19564_() != BARRY_HASTE_AMPLIFIER || current.m_19557_() != -1) {
            barry.m_147215_(new MobEffectInstance(MobEffects.f_19598_, -1,
                BARRY_HASTE_AMPLIFIER, false, false, true), null);
        }
    }

    /**
     * Max health is set before the last call, so m_21233_() already reads 800 when it is passed to
     * m_21153_.
     */
    private static void applyStats(LivingEntity barry) {
        setAttr(barry, Attributes.f_22276_, BARRY_MAX_HEALTH);
        setAttr(barry, Attributes.f_22284_, BARRY_ARMOR);
        setAttr(barry, Attributes.f_22285_, BARRY_ARMOR_TOUGHNESS);
        setAttr(barry, Attributes.f_22279_, BARRY_MOVEMENT_SPEED);
        setAttr(barry, Attributes.f_22277_, ENGAGEMENT_RANGE);
        // 力量 33（MC 等级 32）、抗性 4（MC 等级 3），无粒子 + 常驻
        barry.m_147215_(new MobEffectInstance(
            MobEffects.f_19600_, -1, BARRY_STRENGTH_AMPLIFIER, false, false, true), null);
        barry.m_147215_(new MobEffectInstance(
            MobEffects.f_19606_, -1, BARRY_RESISTANCE_AMPLIFIER, false, false, true), null);
        barry.m_21153_(barry.m_21233_());
    }

    /**
     * Unlike the other ensure methods, this one checks only presence and the -1 duration, not the
     * amplifier.
     */
    private static void ensureFlashAura(LivingEntity barry) {
        MobEffectInstance current = barry.m_21124_(ModMobEffects.SPEED_FORCE.get());
        if (current == null || current.m_19557_() != -1) {
            barry.m_147215_(new MobEffectInstance(ModMobEffects.SPEED_FORCE.get(),
                -1, 0, false, false, true), null);
        }
    }

    /**
     * Same refresh rule as ensureHasteEffect, applied to f_19606_ at amplifier 3.
     */
    private static void ensureResistanceEffect(LivingEntity barry) {
        MobEffectInstance current = barry.m_21124_(MobEffects.f_19606_);
        if (current == null || current.m_19564_() != BARRY_RESISTANCE_AMPLIFIER || current.m_19557_() != -1) {
            barry.m_147215_(new MobEffectInstance(
                MobEffects.f_19606_, -1, BARRY_RESISTANCE_AMPLIFIER, false, false, true), null);
        }
    }

    /**
     * Same refresh rule as ensureHasteEffect, applied to f_19600_ at amplifier 32.
     */
    private static void ensureStrengthEffect(LivingEntity barry) {
        MobEffectInstance current = barry.m_21124_(MobEffects.f_19600_);
        if (current == null || current.m_19564_() != BARRY_STRENGTH_AMPLIFIER || current.m_19557_() != -1) {
            barry.m_147215_(new MobEffectInstance(
                MobEffects.f_19600_, -1, BARRY_STRENGTH_AMPLIFIER, false, false, true), null);
        }
    }

    /**
     * Attributes the entity has no instance for are silently skipped.
     */
    private static void setAttr(LivingEntity e, Attribute a, double v) {
        AttributeInstance ai = e.m_21051_(a);
        if (ai != null) {
            ai.m_22100_(v);
        }
    }

    // ================= 朝向 =================

    /**
     * Barry 朝向目标的眼睛位置（设置身体偏航、俯仰与头部偏航）。
     */
    private static void faceToward(LivingEntity barry, LivingEntity target) {
        // Yaw comes from delta.f_82479_ and f_82481_ through atan2 minus 90. A target along
        // +f_82479_ gives atan2(0,1)=0, so yaw is -90; one along +f_82481_ gives 90, so yaw is 0.
        // Pitch is the negated atan2 of f_82480_ over the horizontal length: 1 up and 1 across
        // gives -45. A near-zero horizontal length falls back to 0.
        Vec3 delta = target.m_20299_(1.0F)
            .m_82546_(barry.m_20299_(1.0F));
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_
            + delta.f_82481_ * delta.f_82481_);
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0);
        float pitch = horizontal > 0.0001
            ? (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal))
            : 0.0F;
        barry.m_146922_(yaw);
        barry.m_146926_(pitch);
        barry.m_5616_(yaw);
    }
}
