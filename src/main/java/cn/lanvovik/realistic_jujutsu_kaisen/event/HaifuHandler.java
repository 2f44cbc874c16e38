/*
 * Drives a Haifu entity on each server tick: a one-time attribute setup, then upkeep of permanent
 * strength and resistance and a timed reverse cursed technique heal, then skill choice. A skill
 * starts by writing its id to the skill key and applying an endless cursed technique effect, and
 * no new cast begins while either is present. Health thresholds each trigger one fixed skill once,
 * checked before the random pool, which is throttled by a game-time cooldown. All state lives in
 * the entity's persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.HaifuEntity;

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
 * Haifu AI: applies fixed stats and permanent strength/resistance, heals with reverse cursed technique,
 * casts HP-gated skills once each and otherwise a random skill from the pool on a cooldown.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class HaifuHandler {

    private static final double HAIFU_MAX_HEALTH = 600.0;
    private static final double HAIFU_ARMOR = 20.0;
    private static final double HAIFU_ARMOR_TOUGHNESS = 4.0;
    /**
     * Amplifier 29 is Strength level 30, and the resistance amplifier 3 is Resistance IV, which in
     * vanilla cuts incoming damage by 80%.
     */
    private static final int HAIFU_STRENGTH_AMPLIFIER = 29;
    private static final int HAIFU_RESISTANCE_AMPLIFIER = 3;
    private static final String KEY_STATS_APPLIED = "rjjk_haifu_stats_applied";

    /**
     * 80 ticks is 4 seconds at 20 ticks per second, measured between random casts.
     */
    private static final long CAST_COOLDOWN_TICKS = 80L;
    private static final String KEY_CAST_CD = "rjjk_haifu_cast_cd";

    private static final double TECHNIQUE_ID = 128.0;
    /**
     * Ids are TECHNIQUE_ID * 100 plus an index: 12800 to 12802, 12804 to 12807, 12809 and 12810;
     * 12808, 12811 and 12813, cast by the health gates, are not in the pool.
     */
    private static final double[] SKILL_POOL = {
            TECHNIQUE_ID * 100.0,
            TECHNIQUE_ID * 100.0 + 1.0,
            TECHNIQUE_ID * 100.0 + 2.0,
            TECHNIQUE_ID * 100.0 + 4.0,
            TECHNIQUE_ID * 100.0 + 5.0,
            TECHNIQUE_ID * 100.0 + 6.0,
            TECHNIQUE_ID * 100.0 + 7.0,
            TECHNIQUE_ID * 100.0 + 9.0,
            TECHNIQUE_ID * 100.0 + 10.0,
    };

    // HP fractions at which the one-time skills are cast.
    private static final float SHURA_THRESHOLD = 0.90F;
    /**
     * With the 600 max health from applyStats, the gates fall at 540 for shura, 480 for hell sword
     * and 300 for clone.
     */
    private static final float HELL_SWORD_THRESHOLD = 0.80F;
    private static final float CLONE_THRESHOLD = 0.50F;
    private static final String KEY_USED_SHURA = "rjjk_haifu_used_shura";
    private static final String KEY_USED_HELL_SWORD = "rjjk_haifu_used_hell_sword";
    private static final String KEY_USED_CLONE = "rjjk_haifu_used_clone";

    /**
     * The heal lasts 60 ticks, and the 100-tick cooldown then counts down only while the effect is
     * off and health is below max, so under steady damage healing runs 60 of every 160 ticks.
     */
    private static final int RCT_DURATION_TICKS = 60;
    private static final int RCT_COOLDOWN_TICKS = 100;
    private static final String KEY_RCT_CD = "rjjk_haifu_rct_cd";

    private static final double ENGAGEMENT_RANGE = 32.0;

    private HaifuHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof HaifuEntity haifu)) return;
        if (haifu.m_9236_().f_46443_) return;
        CompoundTag data = haifu.getPersistentData();

        // The flag makes setup run once per entity, so the max-health change and the heal to full
        // are not repeated on later ticks.
        if (!data.m_128471_(KEY_STATS_APPLIED)) {
            data.m_128379_(KEY_STATS_APPLIED, true);
            applyStats(haifu);
        }
        // These run before the UNSTABLE and cancel checks, so buff upkeep and healing continue
        // while casting is suppressed.
        ensureStrengthEffect(haifu);
        ensureResistanceEffect(haifu);
        ensureReverseCursedTechnique(haifu);

        if (haifu.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || haifu.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return;

        LivingEntity target = ensureTarget(haifu);
        if (target == null || !target.m_6084_()) return;

        // Gates are tested from the lowest threshold up, so a hit past several thresholds casts
        // clone first; e.g. a drop from 600 to 250 gives clone, then hell sword, then shura on
        // later ticks once each cast has ended.
        if (!isCasting(haifu)) {
            // HP-gated one-time casts: clone > hell sword > shura.
            if (!data.m_128471_(KEY_USED_CLONE) && haifu.m_21223_() <= haifu.m_21233_() * CLONE_THRESHOLD) {
                data.m_128379_(KEY_USED_CLONE, true);
                castSkill(haifu, 12811.0);
                return;
            }
            if (!data.m_128471_(KEY_USED_HELL_SWORD) && haifu.m_21223_() <= haifu.m_21233_() * HELL_SWORD_THRESHOLD) {
                data.m_128379_(KEY_USED_HELL_SWORD, true);
                castSkill(haifu, 12813.0);
                return;
            }
            if (!data.m_128471_(KEY_USED_SHURA) && haifu.m_21223_() <= haifu.m_21233_() * SHURA_THRESHOLD) {
                data.m_128379_(KEY_USED_SHURA, true);
                castSkill(haifu, 12808.0);
                return;
            }
        }

        // Also blocks the random pool while a gated cast is still running, so it never interrupts
        // a cast.
        if (isCasting(haifu)) return;

        long gameTime = haifu.m_9236_().m_46467_();
        // The cooldown is an absolute game time, and the default 0 lets the first random cast
        // happen at once.
        if (gameTime < data.m_128454_(KEY_CAST_CD)) return;
        data.m_128356_(KEY_CAST_CD, gameTime + CAST_COOLDOWN_TICKS);

        // m_188503_ picks an index from 0 to length - 1, uniformly over the nine ids.
        double skillId = SKILL_POOL[haifu.m_9236_().f_46441_.m_188503_(SKILL_POOL.length)];
        castSkill(haifu, skillId);
    }

    /**
     * True while Haifu is mid-cast: the cursed technique effect is active or a skill id is still set.
     */
    private static boolean isCasting(HaifuEntity haifu) {
        return haifu.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                || haifu.getPersistentData().m_128459_("skill") != 0.0;
    }

    /** Faces the target and starts the given skill. */
    private static void castSkill(HaifuEntity haifu, double skillId) {
        LivingEntity target = haifu.m_5448_();
        if (target != null && target.m_6084_()) {
            faceToward(haifu, target);
        }
        // Reset the skill counters so each cast starts fresh.
        ResetCounterProcedure.execute(haifu);
        haifu.getPersistentData().m_128347_("skill", skillId);
        // With an Integer.MAX_VALUE duration the effect does not run out by time, so isCasting
        // stays true until the effect is removed and skill is set back to 0.
        haifu.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    private static LivingEntity ensureTarget(HaifuEntity haifu) {
        LivingEntity target = haifu.m_5448_();
        if (target == null || !target.m_6084_()) return null;
        // 256 is 16 blocks squared, and a path at speed 1.2 is requested only when navigation is
        // idle, so a running path isn't restarted each tick; the target is returned at any
        // distance.
        if (haifu.m_20280_(target) > 256.0) {
            if (haifu.m_21573_().m_26571_()) {
                haifu.m_21573_().m_5624_(target, 1.2);
            }
        }
        return target;
    }

    private static void ensureReverseCursedTechnique(HaifuEntity haifu) {
        CompoundTag data = haifu.getPersistentData();
        boolean active = haifu.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());

        // While healing, PRESS_M is held true each tick, and reaching full health ends the effect
        // early and clears PRESS_M.
        if (active) {
            data.m_128379_("PRESS_M", true);
            if (haifu.m_21223_() >= haifu.m_21233_()) {
                haifu.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
                data.m_128379_("PRESS_M", false);
            }
            return;
        }

        // At full health the cooldown is not counted down, so it resumes where it stopped after
        // the next hit.
        if (haifu.m_21223_() >= haifu.m_21233_()) return;

        int cooldown = data.m_128451_(KEY_RCT_CD);
        if (cooldown > 0) {
            data.m_128405_(KEY_RCT_CD, cooldown - 1);
            return;
        }

        // The cooldown is set as the heal starts but only ticks down once the 60-tick effect has
        // ended.
        data.m_128405_(KEY_RCT_CD, RCT_COOLDOWN_TICKS);
        data.m_128379_("PRESS_M", true);
        haifu.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), RCT_DURATION_TICKS, 0, true, true), null);
    }

    private static void applyStats(LivingEntity haifu) {
        // Max health is raised before the final heal to it, so Haifu starts at 600 rather than at
        // its earlier max.
        setAttr(haifu, Attributes.f_22276_, HAIFU_MAX_HEALTH);
        setAttr(haifu, Attributes.f_22284_, HAIFU_ARMOR);
        setAttr(haifu, Attributes.f_22285_, HAIFU_ARMOR_TOUGHNESS);
        // Duration -1 is infinite, and the flags hide the particles (ambient and visible false)
        // but keep the icon.
        haifu.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, HAIFU_STRENGTH_AMPLIFIER, false, false, true), null);
        haifu.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, HAIFU_RESISTANCE_AMPLIFIER, false, false, true), null);
        haifu.m_21153_(haifu.m_21233_());
    }

    private static void ensureResistanceEffect(LivingEntity haifu) {
        MobEffectInstance current = haifu.m_21124_(MobEffects.f_19606_);
        // Reapplies when the effect is missing, at another amplifier, or timed rather than
        // infinite.
        if (current == null || current.m_19564_() != HAIFU_RESISTANCE_AMPLIFIER || current.m_19557_() != -1) {
            haifu.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, HAIFU_RESISTANCE_AMPLIFIER, false, false, true), null);
        }
    }

    private static void setAttr(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    private static void ensureStrengthEffect(LivingEntity haifu) {
        MobEffectInstance current = haifu.m_21124_(MobEffects.f_19600_);
        if (current == null || current.m_19564_() != HAIFU_STRENGTH_AMPLIFIER || current.m_19557_() != -1) {
            haifu.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, HAIFU_STRENGTH_AMPLIFIER, false, false, true), null);
        }
    }

    private static void faceToward(LivingEntity haifu, LivingEntity target) {
        Vec3 eye = haifu.m_20299_(1.0F);
        Vec3 targetEye = target.m_20299_(1.0F);
        Vec3 delta = targetEye.m_82546_(eye);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // Subtracting 90 turns the math angle into Minecraft yaw, where 0 faces +Z: a target
        // straight along +Z gives atan2(1, 0) = 90 degrees and yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0);
        // Pitch is negated because Minecraft pitch is negative when looking up; a nearly vertical
        // delta gets pitch 0, since the angle is unstable there.
        float pitch = horizontal > 1.0E-4 ? (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizontal)) : 0.0F;
        haifu.m_146922_(yaw);
        haifu.m_146926_(pitch);
        haifu.m_5616_(yaw);
    }
}
