/*
 * Extends the Nishimiya AI procedure for WindWitchNishimiyaEntity only. The HEAD hook runs flight,
 * then either watches over a skill already in progress or picks a new one. The RETURN hook strips
 * the combat cooldown effect after each run. State lives in the entity's persistent data: "skill"
 * holds the active skill id, rjjk_wind_cast_ticks counts ticks of the current cast, and
 * rjjk_wind_ai_tick spaces out selection attempts. The HEAD hook is not cancellable, so the
 * original procedure body still runs after it on every call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActiveFlyingProcedure;
import net.mcreator.jujutsucraft.procedures.AINishimiyaProcedure;
import net.mcreator.jujutsucraft.procedures.CalculateAttackProcedure;
import net.mcreator.jujutsucraft.procedures.GetDistanceNearestEnemyProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 风之魔女西宫 AI — 飞行 + 风系技能释放 + 施法状态清理。
 */
@Mixin(value = AINishimiyaProcedure.class, remap = false)
public class MixinAINishimiyaProcedure {

    /**
     * Counter of calls since the last selection attempt. Selection goes ahead only once it exceeds
     * 20, and it is set back to 0 whenever a target is missing, cnt_target is too low, or an
     * attempt is made.
     */
    @Unique private static final String WIND_AI_TICK = "rjjk_wind_ai_tick";
    /**
     * Counts calls spent in the current cast. It is reset to 0 whenever the skill slot is empty or
     * a stuck cast has been handled.
     */
    @Unique private static final String WIND_CAST_TICKS = "rjjk_wind_cast_ticks";
    /**
     * These ids are written into the "skill" slot. The three wind skills share the resume path
     * when stuck; any other id, SKILL_DOMAIN included, is aborted when stuck.
     */
    @Unique private static final double SKILL_LIAN_YI_DUAN = 3605;
    @Unique private static final double SKILL_BAO_FENG = 3606;
    @Unique private static final double SKILL_LONG_JUAN = 3610;
    @Unique private static final double SKILL_DOMAIN = 3620;
    /**
     * A cast counts as stuck when the stored count plus one exceeds this. Example: a stored count
     * of 200 gives 201 > 200, so it is stuck even if CT is still present.
     */
    @Unique private static final int WIND_CAST_DEADLINE = 200;

    /**
     * HEAD 注入：飞行控制 + 施法阶段管理 + 技能选择。
     * 连一断(3605) / 暴风(3606) / 龙卷(3610) 卡住（CT 丢失或超过 WIND_CAST_DEADLINE）时补回 CT，并将 cnt1 推进至至少 10；
     * 其他技能卡住时直接中止并清除 CT。
     */
    @Inject(method = "execute",
            at = @At("HEAD"), remap = false)
    private static void rjjk$windWitchAIFlyAndSkill(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Other entities that use this procedure pass through both hooks untouched.
        if (!(entity instanceof WindWitchNishimiyaEntity)) return;
        if (world.m_5776_()) return;

        // Entities failing the alive check skip flight and all skill handling.
        if (!entity.m_6084_()) return;
        LivingEntity le = (LivingEntity) entity;
        // Flight runs before any skill logic, including on calls made mid-cast.
        AIActiveFlyingProcedure.execute(world, entity);

        // A nonzero id means a cast is in progress. This branch always returns, so selection below
        // only runs with an empty slot.
        double curSkill = entity.getPersistentData().m_128459_("skill");
        if (curSkill != 0) {
            // ---- 施法卡住（CT 丢失或超时）处理 ----
            boolean stuck = !le.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())
                    || entity.getPersistentData().m_128459_(WIND_CAST_TICKS) + 1 > WIND_CAST_DEADLINE;
            if (stuck) {
                // Wind skills are resumed rather than aborted: the skill id stays as it is and the
                // counter restarts, which gives the same skill another 200 calls before the next
                // stuck check.
                if (curSkill == SKILL_LIAN_YI_DUAN || curSkill == SKILL_BAO_FENG || curSkill == SKILL_LONG_JUAN) {
                    if (entity.getPersistentData().m_128459_("cnt1") < 10)
                        entity.getPersistentData().m_128347_("cnt1", 10);
                    le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                            Integer.MAX_VALUE, 0, false, false), null);
                    entity.getPersistentData().m_128347_(WIND_CAST_TICKS, 0);
                } else {
                    // 其他技能：中止并清除 CT
                    entity.getPersistentData().m_128347_("skill", 0);
                    le.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
                    entity.getPersistentData().m_128347_(WIND_CAST_TICKS, 0);
                    ResetCounterProcedure.execute(entity);
                }
            } else {
                // Normal progress adds one per call while not stuck.
                entity.getPersistentData().m_128347_(WIND_CAST_TICKS, entity.getPersistentData().m_128459_(WIND_CAST_TICKS) + 1);
            }
            return;
        }

        // 重置引导计数器
        entity.getPersistentData().m_128347_(WIND_CAST_TICKS, 0);

        // 移除残留的 CT
        if (le.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
            le.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        // ==================== 技能选择 ====================
        LivingEntity target = entity instanceof Mob mobSelf ? mobSelf.m_5448_() : null;
        // Without a live target, control goes to the else branch at the end, which resets the
        // selection counter.
        if (target != null && !target.m_213877_()) {
            double cntTarget = entity.getPersistentData().m_128459_("cnt_target");
            // While cnt_target is 10 or less, the counter is held at 0, so selection waits until
            // cnt_target rises above 10.
            if (cntTarget <= 10) {
                entity.getPersistentData().m_128347_(WIND_AI_TICK, 0);
                return;
            }

            // Starting from 0, calls that bring the counter to 1 through 20 return here. The call
            // that reaches 21 proceeds and resets it, so an attempt happens once every 21 calls.
            double tick = entity.getPersistentData().m_128459_(WIND_AI_TICK) + 1;
            entity.getPersistentData().m_128347_(WIND_AI_TICK, tick);
            if (tick <= 20) return;
            if (entity.getPersistentData().m_128459_("skill") != 0) return;
            entity.getPersistentData().m_128347_(WIND_AI_TICK, 0);

            // 敌方正在展开领域或自身处于 NEUTRALIZATION 时，若领域判定通过则展开领域
            boolean enemyDomainActive = target != null
                    && (target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || target.getPersistentData().m_128459_("skill") % 100 == 20);
            // The domain takes priority: it sets 3620 with a 100-tick cooldown and returns before
            // the distance check and the COOLDOWN_TIME check.
            if ((enemyDomainActive || le.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
                    && LogicConfilmDomainProcedure.execute(world, x, y, z, entity)) {
                ResetCounterProcedure.execute(entity);
                entity.getPersistentData().m_128347_("skill", SKILL_DOMAIN);
                entity.getPersistentData().m_128347_("COOLDOWN_TICKS", 100.0);
                le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
                le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                        100, 0, false, false), null);
                return;
            }

            // 距离 ≤ 4 时 90% 概率普通攻击，LogicStart 未通过时同样普通攻击；否则释放风系技能
            double distance = GetDistanceNearestEnemyProcedure.execute(world, entity);
            boolean logicStart = LogicStartProcedure.execute(entity);
            // Reads as (distance ≤ 4 and roll ≥ 0.1) or LogicStart failed. Example: distance 3
            // with a roll of 0.05 goes on to skill selection, as does distance 6, unless
            // LogicStart failed.
            if (!(distance > 4) && !(Math.random() < 0.1) || !logicStart) {
                CalculateAttackProcedure.execute(world, entity);
                return;
            }
            // An active COOLDOWN_TIME blocks casting but not the melee path above. The selection
            // counter is already reset, so the next attempt waits another 21 calls.
            if (le.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) return;

            {
                double skill;
                // Resulting odds: 3605 is 50%, 3606 is 25% through a second independent roll below
                // 0.5, and 3610 is 25%.
                double rnd = Math.random();
                if (rnd < 0.5) {
                    skill = SKILL_LIAN_YI_DUAN;
                } else if (Math.random() < 0.5) {
                    skill = SKILL_BAO_FENG;
                } else {
                    skill = SKILL_LONG_JUAN;
                }

                int cooldownTicks = 100;// ---- 最终技能效果清理&赋值 ----
                // Counters are reset before the new id is written. CT is given an unbounded
                // duration, so it does not run out mid-cast. COOLDOWN_TIME uses the same 100
                // stored in COOLDOWN_TICKS.
                ResetCounterProcedure.execute(entity);
                entity.getPersistentData().m_128347_("skill", skill);
                entity.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldownTicks);
                le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
                le.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                        cooldownTicks, 0, false, false), null);
            }
        } else {
            // Losing the target resets the counter, so a new target waits at least 21 calls before
            // the first attempt.
            entity.getPersistentData().m_128347_(WIND_AI_TICK, 0);
        }
    }

    /**
     * RETURN 注入：每次执行后移除本体的 COOLDOWN_TIME_COMBAT 效果。
     */
    @Inject(method = "execute",
            at = @At("RETURN"),
            remap = false)
    private static void rjjk$clearCombatCooldown(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Because this runs at RETURN, any COOLDOWN_TIME_COMBAT present when the procedure
        // finishes is removed, including one added during it.
        if (!(entity instanceof WindWitchNishimiyaEntity)) return;
        if (world.m_5776_()) return;
        ((net.minecraft.world.entity.LivingEntity) entity).m_21195_(
                JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
    }
}
