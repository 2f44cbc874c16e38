/*
 * Runs a custom entity's behaviour on each server tick. The first tick sets its max health, armor
 * and toughness base values, grants permanent strength and resistance, and heals it to full; a
 * persistent flag stops this from repeating. Every tick it re-adds those two effects if they were
 * lost or changed and runs a self-heal cycle driven by a countdown. Then, if neither blocking
 * effect is present, the entity has a live target, is not already casting, and the stored
 * next-cast tick has passed, it picks a random id from the pool. That id is written under "skill"
 * and CURSED_TECHNIQUE is granted to fire it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.YusukeEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 幽助实体处理器。
 * <p>
 * 首次 tick 时应用属性：生命值 600、护甲 20、护甲韧性 4，并维持永久力量与抗性提升效果。
 * <p>
 * 术式：
 * - 主术式：129
 * - 技能池：12900~12908
 * - 技能释放：不处于 UNSTABLE/CANCEL_CURSED_TECHNIQUE 且有存活目标时，按冷却给予 CURSED_TECHNIQUE 触发释放
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class YusukeHandler {

    // ==================== 常量 ====================
    private static final double YUSUKE_MAX_HEALTH = 600.0;
    private static final double YUSUKE_ARMOR = 20.0;
    private static final double YUSUKE_ARMOR_TOUGHNESS = 4.0;
    /** 力量效果放大量 */
    private static final int YUSUKE_STRENGTH_AMPLIFIER = 25;
    /** 永久抗性提升放大量 */
    private static final int YUSUKE_RESISTANCE_AMPLIFIER = 3;
    /**
     * Because the flag is kept in persistent data, the base stats and the full heal are applied
     * once per entity, not every tick.
     */
    private static final String KEY_STATS_APPLIED = "rjjk_yusuke_stats_applied";

    // ==================== 主动释放（定期给予 CURSED_TECHNIQUE） ====================
    /** 释放冷却（游戏刻） */
    private static final long CAST_COOLDOWN_TICKS = 80L; // 4 秒
    /**
     * Holds the absolute game tick at which the next cast is allowed.
     */
    private static final String KEY_CAST_CD = "rjjk_yusuke_cast_cd";
    /** 主术式 129，技能池对应 12900~12908 */
    private static final double TECHNIQUE_ID = 129.0;
    /**
     * Nine ids, each picked with equal chance.
     */
    private static final double[] SKILL_POOL = {12900, 12901, 12902, 12903, 12904, 12905, 12906, 12907, 12908};

    // ==================== 反转术式自动释放 ====================
    /** 反转术式持续时间（游戏刻） */
    private static final int RCT_DURATION_TICKS = 60;
    /** 冷却期（游戏刻） */
    private static final int RCT_COOLDOWN_TICKS = 100;
    /**
     * Holds the remaining heal-cooldown ticks. It counts down only while the entity is hurt and
     * not already healing.
     */
    private static final String KEY_RCT_CD = "rjjk_yusuke_rct_cd";

    /** 追击距离 */
    private static final double ENGAGEMENT_RANGE = 32.0;

    private YusukeHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof YusukeEntity yusuke)) return;
        if (yusuke.level().isClientSide) return;

        CompoundTag tag = yusuke.getPersistentData();

        // 首次应用属性
        if (!tag.getBoolean(KEY_STATS_APPLIED)) {
            // The flag is set before the stats are applied.
            tag.putBoolean(KEY_STATS_APPLIED, true);
            applyStats(yusuke);
        }

        // 力量效果：丢失时立即补回
        ensureStrengthEffect(yusuke);

        // 抗性提升：丢失时立即补回
        ensureResistanceEffect(yusuke);

        // 反转术式：血量满时停止，血量不满时按冷却自动释放
        ensureReverseCursedTechnique(yusuke);

        // 处于 UNSTABLE/CANCEL_CURSED_TECHNIQUE 时不释放
        if (yusuke.hasEffect(JujutsucraftModMobEffects.UNSTABLE.get())) return;
        if (yusuke.hasEffect(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return;

        // May also start pathing toward a far target.
        LivingEntity target = ensureTarget(yusuke);
        if (target == null || !target.isAlive()) return;

        // 正在施法不叠加，避免打断当前技能
        if (isCasting(yusuke)) return;

        long now = yusuke.level().getGameTime();
        // An absent key reads as 0, so the first cast can happen immediately.
        if (now < tag.getLong(KEY_CAST_CD)) return;

        // The cooldown is stamped before casting. Example: now = 1000 means no new cast before
        // tick 1080.
        tag.putLong(KEY_CAST_CD, now + CAST_COOLDOWN_TICKS);
        // nextInt(9) gives an index from 0 to 8.
        castSkill(yusuke, SKILL_POOL[yusuke.level().random.nextInt(SKILL_POOL.length)]);
    }

    /** 是否正在施法 */
    private static boolean isCasting(YusukeEntity yusuke) {
        // A nonzero "skill" value counts as casting even when the effect is absent.
        return yusuke.hasEffect(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                || yusuke.getPersistentData().getDouble("skill") != 0;
    }

    private static void castSkill(YusukeEntity yusuke, double skill) {
        // 面向攻击目标
        LivingEntity target = yusuke.getTarget();
        // The entity turns to face its target only when that target exists and is alive.
        if (target != null && target.isAlive()) {
            faceToward(yusuke, target);
        }
        // 重置技能计数器
        ResetCounterProcedure.execute(yusuke);
        // skill 标签指定技能，CURSED_TECHNIQUE 效果触发释放
        yusuke.getPersistentData().putDouble("skill", skill);
        // The effect lasts Integer.MAX_VALUE ticks at amplifier 0, is not ambient, and has hidden
        // particles.
        yusuke.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    private static LivingEntity ensureTarget(YusukeEntity yusuke) {
        LivingEntity target = yusuke.getTarget();
        if (target == null || !target.isAlive()) return null;
        // 距离超过 16 格且导航空闲时追向目标
        if (yusuke.distanceToSqr(target) > 256.0
                && yusuke.getNavigation().isDone()) {
            yusuke.getNavigation().moveTo(target, 1.2);
        }
        return target;
    }

    /**
     * 反转术式自动释放：血量不满 + 冷却结束时给予反转术式效果。
     */
    private static void ensureReverseCursedTechnique(YusukeEntity yusuke) {
        CompoundTag tag = yusuke.getPersistentData();

        // 当前有反转术式时：保持 PRESS_M，血量满则取消
        if (yusuke.hasEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            // PRESS_M is reasserted on every tick while the effect lasts. The effect is cut short
            // once health reaches the maximum.
            tag.putBoolean("PRESS_M", true);
            if (yusuke.getHealth() >= yusuke.getMaxHealth()) {
                yusuke.removeEffect(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
                tag.putBoolean("PRESS_M", false);
            }
            // The cooldown does not count down while the effect is active.
            return;
        }

        // 血量满时什么也不做
        if (yusuke.getHealth() >= yusuke.getMaxHealth()) return;

        // 冷却倒数
        int cd = tag.getInt(KEY_RCT_CD);
        // Example: on the first hurt tick cd is 0, so healing starts and cd is set to 100. The
        // 60-tick effect then runs, and only after it ends, if the entity is still hurt, do 100
        // countdown ticks pass before the next heal.
        if (cd > 0) {
            tag.putInt(KEY_RCT_CD, cd - 1);
            return;
        }
        // 冷却结束，启动 RCT
        tag.putInt(KEY_RCT_CD, RCT_COOLDOWN_TICKS);
        tag.putBoolean("PRESS_M", true);
        // This effect is ambient and has visible particles, unlike the permanent ones.
        yusuke.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                RCT_DURATION_TICKS, 0, true, true), null);
    }

    /** 应用所有属性：生命值、护甲、护甲韧性 + 力量/抗性提升效果 */
    private static void applyStats(LivingEntity yusuke) {
        setAttr(yusuke, Attributes.MAX_HEALTH, YUSUKE_MAX_HEALTH);
        setAttr(yusuke, Attributes.ARMOR, YUSUKE_ARMOR);
        setAttr(yusuke, Attributes.ARMOR_TOUGHNESS, YUSUKE_ARMOR_TOUGHNESS);

        // 力量：永久
        yusuke.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, -1, YUSUKE_STRENGTH_AMPLIFIER, false, false, true), null);
        // 抗性提升：永久
        yusuke.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, -1, YUSUKE_RESISTANCE_AMPLIFIER, false, false, true), null);

        // 应用最新血量上限
        yusuke.setHealth(yusuke.getMaxHealth());
    }

    /** 确保永久抗性提升效果存在（丢失、等级不符或非永久时重新赋予） */
    private static void ensureResistanceEffect(LivingEntity yusuke) {
        MobEffectInstance current = yusuke.getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (current == null
                || current.getAmplifier() != YUSUKE_RESISTANCE_AMPLIFIER
                || current.getDuration() != -1) {
            yusuke.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_RESISTANCE, -1, YUSUKE_RESISTANCE_AMPLIFIER, false, false, true), null);
        }
    }

    private static void setAttr(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // A missing attribute is skipped silently.
        if (instance != null) instance.setBaseValue(value);
    }

    /** 确保永久力量效果存在（丢失、等级不符或非永久时重新赋予） */
    private static void ensureStrengthEffect(LivingEntity yusuke) {
        MobEffectInstance current = yusuke.getEffect(MobEffects.DAMAGE_BOOST);
        if (current == null
                || current.getAmplifier() != YUSUKE_STRENGTH_AMPLIFIER
                || current.getDuration() != -1) {
            yusuke.addEffect(new MobEffectInstance(
                    MobEffects.DAMAGE_BOOST, -1, YUSUKE_STRENGTH_AMPLIFIER, false, false, true), null);
        }
    }

    /** 朝向目标并同步身体与头部旋转 */
    private static void faceToward(LivingEntity yusuke, LivingEntity target) {
        // Eye-to-eye vector, so the pitch also accounts for height differences.
        Vec3 delta = target.getEyePosition(1.0F).subtract(yusuke.getEyePosition(1.0F));
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Converts atan2 into Minecraft yaw, where 0 faces +Z. Example: dx = 0, dz = 1 gives 90 -
        // 90 = 0.
        float yaw   = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0);
        // Pitch is negative when the target is above. A near-vertical vector falls back to pitch
        // 0.
        float pitch = horizontal > 0.0001
                ? (float) -Math.toDegrees(Math.atan2(delta.y, horizontal)) : 0.0F;
        yusuke.setYRot(yaw);
        yusuke.setXRot(pitch);
        // Head yaw is set as well, so the head matches the body.
        yusuke.setYHeadRot(yaw);
    }
}
