/*
 * Runs the cursed-speech technique for the dedicated Inumaki entity and for unlocked players. It
 * keeps its state in the caster's persistent tag: a "skill" number selects the active skill, and
 * rjjk_cs_* entries hold tick deadlines and flags. On each living tick the entity goes through
 * tickInumaki, which tops up its follow range and resistance, then runs cooldown bookkeeping,
 * forced heal, domain, death word, fire/water alternation and skill cleanup in that order. Players
 * with the matching technique get only the cooldown and cleanup steps. Hurt and death events read
 * the attacker's stored skill to scale damage, judge, stun or enforce a cooldown.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CursedSpeechInumakiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucrafts.procedures.ForestSkillProcedure;
import net.mcreator.jujutsucrafts.procedures.PractitionerSkillProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 咒言（狗卷）的技能逻辑：冷却管理、强制技能注入、领域引导与命中判定。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class CursedSpeechInumakiHandler {

    /** 追踪距离。 */
    private static final double FOLLOW_RANGE = 150.0;

    /** 咒言所对应的术式编号。 */
    public static final double INUMAKI_TECHNIQUE = 3.0;

    /** 咒言专属的 skill 编号段。 */
    public static final double SKILL_DEATH_WORD  = 305.0;
    public static final double SKILL_NEVER_HURT  = 306.0;
    public static final double SKILL_PAPER       = 307.0;
    public static final double SKILL_FALL        = 308.0;
    public static final double SKILL_FAR_AWAY    = 309.0;
    public static final double SKILL_GO_FIRE    = 310.0;
    public static final double SKILL_GO_WATER   = 311.0;
    /**
     * 320 % 100 is 20, the same test tickDomain uses to spot others running a domain.
     * onLivingDeath's 305–311 range leaves this value out.
     */
    public static final double SKILL_DOMAIN      = 320.0;

    /**
     * Passed unchanged as the skill id to the external fire and water procedures in
     * dispatchGoSkill.
     */
    private static final int FOREST_SKILL_ID       = 10716;
    private static final int PRACTITIONER_SKILL_ID = 7005;

    /** 常驻抗性提升的等级。 */
    private static final int RESISTANCE_AMP = 3;

    /**
     * Holds an absolute tick deadline compared against now; an absent or zero entry means the heal
     * is ready.
     */
    private static final String HEAL_CD_KEY = "rjjk_cs_heal_cd";
    private static final int HEAL_CD_TICKS = 1200;
    /**
     * Set when a heal fires and consumed once the cast ends, so the remaining heal cooldown is
     * copied into COOLDOWN_TIME exactly once.
     */
    private static final String HEAL_PENDING_KEY = "rjjk_cs_heal_pending";
    /**
     * Counts tickNeverHurtCast calls during a self-heal cast; tickCooldowns zeroes it whenever the
     * skill is not 306.
     */
    private static final String NEVER_HURT_CNT_KEY = "rjjk_cs_heal_cnt";
    private static final int PAPER_CD_TICKS = 140;
    /**
     * Marks that a paper cast was seen, so its minimum cooldown can be applied on the first tick
     * after the skill changes.
     */
    private static final String PAPER_PENDING_KEY = "rjjk_cs_paper_pending";
    private static final String DEATH_CD_KEY = "rjjk_cs_death_cd";
    private static final int DEATH_CD_TICKS = 1000;
    /**
     * Records that the target died during the current death-word cast, which suppresses overclock
     * for the rest of that cast.
     */
    private static final String DEATH_KILLED_KEY = "rjjk_cs_death_killed";
    private static final String DOMAIN_CD_KEY = "rjjk_cs_domain_cd";
    private static final int DOMAIN_CD_TICKS = 1200;
    /**
     * Re-entrancy guard: the damage dealt inside applyDeathJudgement raises another hurt event for
     * the same caster.
     */
    private static final String JUDGING_KEY = "rjjk_cs_judging";
    private static final float FORCED_HEAL_RATIO = 0.5F;
    private static final float NEVER_HURT_HP_RATIO = 0.5F;
    private static final String GO_CD_KEY = "rjjk_cs_go_cd";
    private static final int GO_CD_TICKS = 160;
    /**
     * True after a fire cast and false after a water cast. An absent flag reads as false, so the
     * first cast is fire.
     */
    private static final String GO_LAST_WAS_FIRE_KEY = "rjjk_cs_go_next_fire";

    private CursedSpeechInumakiHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (entity instanceof CursedSpeechInumakiEntity inumaki) {
            tickInumaki(inumaki);
        } else if (entity instanceof ServerPlayer player
                && SkillUnlockHandler.isCursedSpeechUserUnlocked(player)) {
            // Unlocked players still pass through tickPlayerSkills, which also checks that their
            // active technique is cursed speech.
            tickPlayerSkills(player);
        }
    }

    private static void tickInumaki(CursedSpeechInumakiEntity inumaki) {
        CompoundTag persistentData = inumaki.getPersistentData();

        // 追踪距离拉满
        AttributeInstance followRange = inumaki.m_21051_(Attributes.f_22277_);
        // Writes only when the value differs from FOLLOW_RANGE, so an unchanged attribute is not
        // rewritten every tick.
        if (followRange != null && followRange.m_22115_() != FOLLOW_RANGE) {
            followRange.m_22100_(FOLLOW_RANGE);
        }

        // 常驻抗性提升
        if (!inumaki.m_21023_(MobEffects.f_19606_)
                || inumaki.m_21124_(MobEffects.f_19606_).m_19564_() < RESISTANCE_AMP) {
            // Reapplied when the resistance effect is missing or weaker than RESISTANCE_AMP, with
            // a duration of Integer.MAX_VALUE so it does not run out.
            inumaki.m_147215_(new MobEffectInstance(MobEffects.f_19606_,
                    Integer.MAX_VALUE, RESISTANCE_AMP, false, false), null);
        }

        // The target is read once and handed to tickDomain, while the other steps read it again
        // themselves.
        LivingEntity target = inumaki.m_5448_();
        // Cooldown bookkeeping runs first so stale flags are cleared before any skill starts. Each
        // starter after it returns while a skill is stored, so forced heal wins over domain,
        // domain over death word, and death word over fire/water within a single tick.
        tickCooldowns(inumaki, persistentData);
        tryForcedSkills(inumaki, persistentData);
        tickDomain(inumaki, target);
        tryDeathWord(inumaki, persistentData);
        tryGoSkills(inumaki, persistentData);
        // Runs after the starters, so it sees any skill they stored this tick.
        handleSkills(inumaki, persistentData, /*isPlayer*/ false);
    }

    private static void tickPlayerSkills(ServerPlayer player) {
        var vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return;
        // Uses the second technique slot when SecondTechnique is set, otherwise the first.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != INUMAKI_TECHNIQUE) return;

        CompoundTag playerData = player.getPersistentData();
        tickCooldowns(player, playerData);
        handleSkills(player, playerData, true);
    }

    private static void tickCooldowns(LivingEntity caster, CompoundTag persistentData) {
        long now = caster.m_9236_().m_46467_();

        // 不在施放死刑宣告时清除击杀标记
        if (persistentData.m_128459_("skill") != SKILL_DEATH_WORD) {
            // The killed flag survives only while a death word is active, so a later cast whose
            // target lives can grant overclock again.
            persistentData.m_128379_(DEATH_KILLED_KEY, false);
        }

        // 超频在死刑冷却结束后移除
        if (caster.m_21023_(ModMobEffects.CURSED_SPEECH_OVERCLOCK.get())
                && persistentData.m_128454_(DEATH_CD_KEY) <= now) {
            // Also removes overclock when the death deadline was reset to 0 by a kill.
            caster.m_21195_(ModMobEffects.CURSED_SPEECH_OVERCLOCK.get());
        }

        double curSkill = persistentData.m_128459_("skill");

        // While paper is active, COOLDOWN_TICKS is forced to 140 each tick, any longer
        // COOLDOWN_TIME is cut down to it, and the pending flag is set.
        if (curSkill == SKILL_PAPER) {
            persistentData.m_128347_("COOLDOWN_TICKS", PAPER_CD_TICKS);
            clampCooldownToNormal(caster, persistentData);
            persistentData.m_128379_(PAPER_PENDING_KEY, true);
        } else if (curSkill == SKILL_FAR_AWAY) {
            // Far-away only clamps to whatever COOLDOWN_TICKS already holds.
            clampCooldownToNormal(caster, persistentData);
        } else if (persistentData.m_128471_(PAPER_PENDING_KEY)) {
            persistentData.m_128379_(PAPER_PENDING_KEY, false);
            applyCooldownAtLeast(caster, PAPER_CD_TICKS);
        }

        // 自愈冷却：施放结束后把剩余冷却写入 COOLDOWN_TIME
        long healUntil = persistentData.m_128454_(HEAL_CD_KEY);
        if (healUntil > now) {
            // Once the heal cast has ended, the remaining heal time is pushed into COOLDOWN_TIME.
            // A deadline 900 ticks ahead gives at least 900, capped at 1200.
            if (persistentData.m_128471_(HEAL_PENDING_KEY)
                    && curSkill != SKILL_NEVER_HURT) {
                persistentData.m_128379_(HEAL_PENDING_KEY, false);
                applyCooldownAtLeast(caster, (int) Math.min(Integer.MAX_VALUE, healUntil - now));
            } else if (!persistentData.m_128471_(HEAL_PENDING_KEY)
                    && curSkill != SKILL_NEVER_HURT
                    && !caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
                // With nothing pending, no heal cast and no COOLDOWN_TIME effect left, the
                // deadline is dropped to 0 so the heal is ready again early.
                persistentData.m_128356_(HEAL_CD_KEY, 0L);
            }
        } else {
            // The deadline has passed, so a leftover pending flag has nothing to transfer.
            persistentData.m_128379_(HEAL_PENDING_KEY, false);
        }

        if (curSkill != SKILL_NEVER_HURT) {
            persistentData.m_128347_(NEVER_HURT_CNT_KEY, 0.0D);
        }
    }

    /**
     * 把 COOLDOWN_TIME 延长至至少 minTicks（上限 1200）。
     */
    private static void applyCooldownAtLeast(LivingEntity caster, int minTicks) {
        // Zero or negative requests are ignored.
        if (minTicks <= 0) return;
        // For example, a request of 1500 becomes 1200.
        int safe = Math.min(minTicks, 1200);
        MobEffectInstance cur = caster.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        // Only extends: an existing effect with more time left is kept as is.
        if (cur == null || cur.m_19557_() < safe) {
            caster.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME.get(), safe,
                    0, false, false), null);
        }
    }

    /**
     * 把 COOLDOWN_TIME 的剩余时间压到 COOLDOWN_TICKS（上限 1200）以内。
     */
    private static void clampCooldownToNormal(LivingEntity caster, CompoundTag d) {
        MobEffectInstance cd = caster.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        // Without a running cooldown effect, or with no positive COOLDOWN_TICKS, there is nothing
        // to shorten.
        if (cd == null) return;
        double rawMax = d.m_128459_("COOLDOWN_TICKS");
        if (rawMax <= 0) return;

        // Bounds the cap to 1..1200. A raw value of 140 gives 140, and 0.4 gives 1.
        int cap = (int) Math.max(1.0, Math.min(rawMax, 1200.0));
        if (cd.m_19557_() > cap) {
            // The replacement keeps the existing amplifier and both flags; only the duration
            // changes.
            caster.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    cap, cd.m_19564_(), cd.m_19571_(), cd.m_19572_()), null);
        }
    }

    /**
     * HP 低于阈值且自愈冷却结束时强制施放自愈。
     */
    private static void tryForcedSkills(CursedSpeechInumakiEntity caster, CompoundTag d) {
        double skill = d.m_128459_("skill");
        if (skill != 0) return;
        if (caster.m_21223_() <= 0) return;
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (isTechniqueBurned(caster)) return;
        long now = caster.m_9236_().m_46467_();
        float maxHp = caster.m_21233_();
        // A max HP of zero or less gives a ratio of 1, which avoids dividing by zero and never
        // forces a heal.
        float hpRatio = maxHp > 0 ? caster.m_21223_() / maxHp : 1.0F;

        // With 40 max HP and 19 HP the ratio is 0.475, which forces a heal once the heal deadline
        // has passed or was never set.
        if (hpRatio < FORCED_HEAL_RATIO
                && d.m_128454_(HEAL_CD_KEY) <= now) {
            forceSkill(caster, d, SKILL_NEVER_HURT);
        }
    }

    /** 冷却结束且有敌对目标时施放死刑宣告。 */
    private static void tryDeathWord(CursedSpeechInumakiEntity caster, CompoundTag d) {
        double skill = d.m_128459_("skill");
        if (skill != 0) return;
        if (caster.m_21223_() <= 0) return;
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (isTechniqueBurned(caster)) return;
        long now = caster.m_9236_().m_46467_();
        // Overclock applied by a surviving target pushes this deadline 1000 ticks ahead. A kill
        // resets it to 0.
        if (d.m_128454_(DEATH_CD_KEY) > now) return;

        LivingEntity target = caster.m_5448_();
        if (target == null || target == caster || !target.m_6084_()) return;
        if (caster.m_7307_(target)) return;
        if (JujutsuEntityCompat.isSameCurseFaction(caster, target)) return;

        forceSkill(caster, d, SKILL_DEATH_WORD);
    }

    /**
     * 冷却结束且处于交战时，轮流施放火 / 水两种技能。
     */
    private static void tryGoSkills(CursedSpeechInumakiEntity caster, CompoundTag d) {
        double skill = d.m_128459_("skill");
        if (skill != 0) return;
        if (caster.m_21223_() <= 0) return;
        LivingEntity target = caster.m_5448_();
        if (!isValidEnemyTarget(caster, target)) return;
        if (caster.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (isTechniqueBurned(caster)) return;

        long now = caster.m_9236_().m_46467_();
        if (d.m_128454_(GO_CD_KEY) > now) return;

        // The deadline is set and the element flipped before casting, so the alternation advances
        // even if the cast does nothing.
        d.m_128356_(GO_CD_KEY, now + GO_CD_TICKS);
        // Flag false gives fire and stores true; the next cast reads true, gives water and stores
        // false.
        boolean isFire = !d.m_128471_(GO_LAST_WAS_FIRE_KEY);
        d.m_128379_(GO_LAST_WAS_FIRE_KEY, isFire);

        forceSkill(caster, d, isFire ? SKILL_GO_FIRE : SKILL_GO_WATER);
    }

    private static boolean isValidEnemyTarget(LivingEntity caster, LivingEntity target) {
        if (target == null || target == caster || !target.m_6084_()) return false;
        if (caster.m_7307_(target)) return false;
        if (JujutsuEntityCompat.isSameCurseFaction(caster, target)) return false;
        // A tamed pet whose owner is allied with the caster counts as friendly.
        if (target instanceof TamableAnimal pet && pet.m_269323_() != null
                && pet.m_269323_().m_7307_(caster)) {
            return false;
        }
        // 交战判定：目标正以自己为目标，或自己最近被目标攻击
        boolean inCombat = (target instanceof Mob m && m.m_5448_() == caster)
                || caster.m_21188_() == target;
        if (!inCombat) return false;
        // A target more than 40 blocks away is rejected.
        if (caster.m_20270_(target) > 40.0F) return false;
        return caster.m_142582_(target);
    }

    /**
     * 按 skill 编号分派火 / 水技能，施放期间打开对应的增强标记。
     */
    public static void dispatchGoSkill(LevelAccessor world, double x, double y, double z,
                                       LivingEntity caster, double skillId) {
        // The static flags are shared by every caster and are true only during the procedure call.
        // The finally block resets them even if the procedure throws.
        if (skillId == SKILL_GO_FIRE) {
            ENHANCED_GO_FIRE = true;
            try {
                ForestSkillProcedure.execute(world, x, y, z, caster, FOREST_SKILL_ID);
            } finally {
                ENHANCED_GO_FIRE = false;
            }
        } else if (skillId == SKILL_GO_WATER) {
            ENHANCED_GO_WATER = true;
            try {
                PractitionerSkillProcedure.execute(world, x, y, z, caster, PRACTITIONER_SKILL_ID);
            } finally {
                ENHANCED_GO_WATER = false;
            }
        }
        // If the procedure left no CURSED_TECHNIQUE effect, the skill is cleared so the starters
        // can run again.
        if (!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            caster.getPersistentData().m_128347_("skill", 0.0D);
        }
    }

    /** 火 / 水技能施放期间为 true。 */
    public static boolean ENHANCED_GO_FIRE = false;
    public static boolean ENHANCED_GO_WATER = false;

    /**
     * 自愈：回满 HP，写入冷却（创造模式除外）并广播台词。
     */
    public static void onCursedSpeechDispatch(LivingEntity caster, double skill) {
        // Only the self-heal skill (306) is handled here.
        if (skill != SKILL_NEVER_HURT) return;
        if (!isNeverHurtSelfHealer(caster)) return;
        CompoundTag d = caster.getPersistentData();
        long now = caster.m_9236_().m_46467_();
        if (caster.m_21223_() <= 0.0F || isTechniqueBurned(caster)) return;
        // At full HP the heal does nothing and no cooldown is spent.
        if (caster.m_21223_() >= caster.m_21233_()) return;
        if (d.m_128454_(HEAL_CD_KEY) > now) return;

        caster.m_21153_(caster.m_21233_());
        // Creative players heal without setting a deadline or a pending flag.
        boolean creative = caster instanceof ServerPlayer sp && sp.m_7500_();
        if (!creative) {
            d.m_128356_(HEAL_CD_KEY, now + HEAL_CD_TICKS);
            d.m_128379_(HEAL_PENDING_KEY, true);
        }
        announceLine(caster);
    }

    /** 自愈施放计数，满 15 次后结束施放。 */
    public static void tickNeverHurtCast(LivingEntity caster) {
        if (!isNeverHurtSelfHealer(caster)) return;
        CompoundTag d = caster.getPersistentData();
        // The counter increases by one per call. A stored 14 becomes 15, which ends the cast, so
        // the fifteenth call stops it.
        double cnt = d.m_128459_(NEVER_HURT_CNT_KEY) + 1.0;
        if (cnt >= 15.0) {
            d.m_128347_(NEVER_HURT_CNT_KEY, 0.0);
            d.m_128347_("skill", 0.0);
            // Ending the cast means clearing the skill and removing CURSED_TECHNIQUE, mirroring
            // clearSkill.
            caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        } else {
            d.m_128347_(NEVER_HURT_CNT_KEY, cnt);
        }
    }

    /**
     * True for the Inumaki entity or any caster SkillUnlockHandler reports as unlocked.
     */
    public static boolean isNeverHurtSelfHealer(LivingEntity caster) {
        return caster instanceof CursedSpeechInumakiEntity || SkillUnlockHandler.isCursedSpeechUserUnlocked(caster);
    }

    private static void forceSkill(CursedSpeechInumakiEntity caster, CompoundTag d, double skillId) {
        // The external counter reset runs before the new skill is stored. The CURSED_TECHNIQUE
        // effect lasts Integer.MAX_VALUE, so it persists until another step removes it.
        ResetCounterProcedure.execute(caster);
        d.m_128347_("skill", skillId);
        caster.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
    }

    private static void handleSkills(LivingEntity caster, CompoundTag d, boolean isPlayer) {
        double skill = d.m_128459_("skill");
        // 超频期间不能再次施放死刑宣告
        if (skill == SKILL_DEATH_WORD && caster.m_21023_(ModMobEffects.CURSED_SPEECH_OVERCLOCK.get())) {
            clearSkill(caster, d);
            return;
        }
        if (skill == SKILL_PAPER) {
            // Removes MobEffects.f_19604_ on every tick that paper is active.
            caster.m_21195_(MobEffects.f_19604_);
        }
    }

    private static boolean isTechniqueBurned(LivingEntity entity) {
        // Any one of these three effects blocks every automatic starter and the self-heal.
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
    }

    private static void clearSkill(LivingEntity caster, CompoundTag d) {
        // Clears both the skill number and the effect that forceSkill and tickDomain add.
        d.m_128347_("skill", 0.0);
        caster.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    /** 向当前维度的所有玩家广播自愈台词。 */
    private static void announceLine(LivingEntity caster) {
        // Nothing is sent unless the caster's level is a ServerLevel.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;
        String name = caster.m_7755_().getString();
        // The caster's name string is prefixed to a fixed message.
        Component line = Component.m_237113_(name
                + "\uff1a\u4f60\u6ca1\u53d1\u73b0\u5417\uff0c\u8fd9\u573a\u6218\u6597\u6211\u751a\u81f3\u8fd8\u6ca1\u53d7\u4f24\u3002");
        // Only players in the caster's own level receive the line.
        for (ServerPlayer player : level.m_6907_()) {
            player.m_213846_(line);
        }
    }

    /**
     * 领域引导：敌方展开领域，或自身 HP 不高于一半且目标在 30 格内时施放。
     */
    private static void tickDomain(CursedSpeechInumakiEntity inumaki, LivingEntity target) {
        if (!(inumaki.m_9236_() instanceof ServerLevel)) return;
        CompoundTag d = inumaki.getPersistentData();
        long now = inumaki.m_9236_().m_46467_();
        // Like the other starters, this waits until no skill is stored.
        if (d.m_128459_("skill") != 0) return;
        if (inumaki.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (isTechniqueBurned(inumaki)) return;
        if (d.m_128454_(DOMAIN_CD_KEY) > now) return;

        // NEUTRALIZATION on the caster or the external domain check counts as an enemy domain
        // without scanning.
        boolean enemyDomain = inumaki.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())
                || LogicConfilmDomainProcedure.execute(
                        inumaki.m_9236_(), inumaki.m_20185_(), inumaki.m_20186_(), inumaki.m_20189_(), inumaki);

        if (!enemyDomain) {
            // 扫描 50 格内正在展开领域的敌人
            AABB scan = inumaki.m_20191_().m_82400_(50.0D);
            // The caster itself is excluded. Allies and entities of the same curse faction are
            // then skipped.
            for (LivingEntity e : inumaki.m_9236_().m_6443_(LivingEntity.class, scan, ent -> ent != inumaki)) {
                if (e.m_7307_(inumaki)) continue;
                if (JujutsuEntityCompat.isSameCurseFaction(inumaki, e)) continue;
                boolean enemyDomainRunning = e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                        || e.getPersistentData().m_128459_("skill") % 100 == 20;
                if (enemyDomainRunning) { enemyDomain = true; break; }
            }
        }

        // With 40 max HP, 20 HP or less plus a target within 30 blocks counts as desperate.
        boolean desperate = inumaki.m_21223_() <= inumaki.m_21233_() * 0.5F && target != null
                && inumaki.m_20270_(target) <= 30.0;

        if (!enemyDomain && !desperate) return;

        // The cooldown is written before casting; cnt3 is stored as 20 together with the domain
        // skill.
        d.m_128356_(DOMAIN_CD_KEY, now + DOMAIN_CD_TICKS);
        d.m_128347_("skill", SKILL_DOMAIN);
        d.m_128347_("cnt3", 20.0D);
        inumaki.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false));
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Only hurts whose source entity is living are considered.
        if (!(event.getSource().m_7639_() instanceof LivingEntity caster)) return;
        // Self-inflicted damage is ignored.
        if (caster == event.getEntity()) return;
        boolean eligible = caster instanceof CursedSpeechInumakiEntity
                || SkillUnlockHandler.isCursedSpeechUserUnlocked(caster);
        if (!eligible) return;

        CompoundTag d = caster.getPersistentData();
        double skill = d.m_128459_("skill");

        LivingEntity target = event.getEntity();

        if (skill == SKILL_FAR_AWAY) {
            // 伤害 × 150%
            event.setAmount(event.getAmount() * 1.5F);
            return;
        }

        if (skill == SKILL_DEATH_WORD) {
            // The death-word judgement handles this hit, and no other branch runs.
            applyDeathJudgement(caster, target, d);
            return;
        }

        if (skill == SKILL_FALL) {
            // Fall only adds a stun. The damage amount is left unchanged.
            applyFreezeJudgement(caster, target);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity caster)) return;
        boolean eligible = caster instanceof CursedSpeechInumakiEntity
                || SkillUnlockHandler.isCursedSpeechUserUnlocked(caster);
        if (!eligible) return;

        CompoundTag d = caster.getPersistentData();
        double skill = d.m_128459_("skill");

        // Death-word kills are handled inside applyDeathJudgement, which resets the death
        // cooldown.
        if (skill == SKILL_DEATH_WORD) return;
        // Only skills 305–311 count; 320 and unrelated skill numbers pass through.
        if (skill < SKILL_DEATH_WORD || skill > SKILL_GO_WATER) return;

        // 咒言技能击杀后仍保证进入冷却
        double v = d.m_128459_("COOLDOWN_TICKS");
        if (v <= 0) return;
        // Applied only when no COOLDOWN_TIME is running, bounded to 1..1200; for example, 2000
        // becomes 1200.
        if (!caster.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            int safe = (int) Math.max(1.0, Math.min(v, 1200.0));
            caster.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                    safe, 0, false, false), null);
        }
    }

    /** 死刑宣告：按力量等级差决定秒杀或按比例伤害。 */
    private static void applyDeathJudgement(LivingEntity caster, LivingEntity target, CompoundTag d) {
        // 防止判定中造成的伤害再次触发判定
        if (d.m_128471_(JUDGING_KEY)) return;
        // Tiers compare strength amplifiers. With caster 12: target 2 takes the first tier, 5
        // takes 50%, 16 takes 20%, and 19 takes nothing. With no strength on either side both are
        // 0, giving 50%.
        int casterAmp = strengthAmp(caster);
        int targetAmp = strengthAmp(target);

        // The guard is set before dealing damage because that damage re-enters onLivingHurt.
        d.m_128379_(JUDGING_KEY, true);
        CompoundTag td = target.getPersistentData();
        boolean prevBypass = td.m_128471_("rjjk_void_slash_bypass");
        // The target's bypass flag is forced on during judgement and restored to false afterwards
        // only if it was false before.
        td.m_128379_("rjjk_void_slash_bypass", true);
        try {
            if (targetAmp <= casterAmp - 10) {
                target.m_6074_();
            } else if (targetAmp <= casterAmp) {
                // 50% 最大生命值
                target.m_6469_(caster.m_269291_().m_269264_(), target.m_21233_() * 0.5F);
            } else if (targetAmp <= casterAmp + 6) {
                // 20% 最大生命值
                target.m_6469_(caster.m_269291_().m_269264_(), target.m_21233_() * 0.2F);
            }
            // Whether the target is still alive decides between overclock and a reset.
            if (target.m_6084_()) {
                // 目标存活：进入超频
                if (!d.m_128471_(DEATH_KILLED_KEY)) {
                    // A survivor grants overclock only if nothing was killed earlier in this cast.
                    applyOverclock(caster, d);
                }
            } else {
                // 目标死亡：清除超频与冷却
                d.m_128379_(DEATH_KILLED_KEY, true);
                caster.m_21195_(ModMobEffects.CURSED_SPEECH_OVERCLOCK.get());
                // The death deadline is zeroed so the next death word is available at once.
                d.m_128356_(DEATH_CD_KEY, 0L);
            }
        } finally {
            d.m_128379_(JUDGING_KEY, false);
            if (!prevBypass) td.m_128379_("rjjk_void_slash_bypass", false);
        }
    }

    private static void applyFreezeJudgement(LivingEntity caster, LivingEntity target) {
        int casterAmp = strengthAmp(caster);
        int targetAmp = strengthAmp(target);

        // With caster 3, target 1 is stunned for 5 seconds, target 8 for 2 seconds, and target 10
        // is left alone.
        if (targetAmp < casterAmp) {
            // 较弱目标：STUN 5 秒
            target.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.STUN.get(), 20 * 5, 0, false, false));
        } else if (targetAmp <= casterAmp + 6) {
            // 稍强目标：STUN 2 秒
            target.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.STUN.get(), 20 * 2, 0, false, false));
        }
    }

    /**
     * 写入死刑宣告冷却并施加超频效果。
     */
    private static void applyOverclock(LivingEntity caster, CompoundTag d) {
        long now = caster.m_9236_().m_46467_();
        // The deadline and the effect both last 1000 ticks. tickCooldowns also strips the effect
        // once the deadline passes.
        d.m_128356_(DEATH_CD_KEY, now + DEATH_CD_TICKS);
        caster.m_7292_(new MobEffectInstance(
                ModMobEffects.CURSED_SPEECH_OVERCLOCK.get(),
                1000, 0, false, false));
    }

    /** 力量效果的 amplifier，无效果时为 0。 */
    private static int strengthAmp(LivingEntity e) {
        MobEffectInstance inst = e.m_21124_(MobEffects.f_19600_);
        // Amplifiers start at 0, so the first strength level and no effect both return 0.
        return inst != null ? inst.m_19564_() : 0;
    }
}
