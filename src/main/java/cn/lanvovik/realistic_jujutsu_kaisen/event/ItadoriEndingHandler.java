/*
 * Runs the combat logic of ItadoriYujiEndingEntity on each server tick. Every tick it first keeps
 * deep concentration at a fixed level and forces any domain effect to amplifier 0. It then stops
 * while a skill is running or no live target exists. An enemy domain gets an immediate domain
 * cast, or a simple domain when the technique is disabled. Otherwise a cooldown counts down, after
 * which the first cast is the domain and later casts cycle through three skills. All state is kept
 * in the entity's persistent data under the three keys below, and cast writes the chosen skill and
 * aims the entity at the target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ItadoriYujiEndingEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@link ItadoriYujiEndingEntity} 的战斗 AI，挂在 {@link LivingEvent.LivingTickEvent} 上：
 * <ul>
 *   <li>深度集中恒定 15 级，领域效果等级恒为 0。</li>
 *   <li>敌方开域时立即展开领域；术式不可用时改用简易领域。</li>
 *   <li>首次出手展开领域，之后按 2110 → 1007 → 1008 轮换释放技能。</li>
 *   <li>每次出手后冷却 400 tick。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ItadoriEndingHandler {

    /** 轮换释放的技能 id 与领域技能 id。 */
    private static final double SKILL_ITADORI3 = 2110.0;
    private static final double SKILL_CHOSO3 = 1007.0;
    private static final double SKILL_CHOSO4 = 1008.0;
    /**
     * SKILL_DOMAIN % 100 is 20, the same pattern isEnemyDomainActive looks for in a target's skill
     * value.
     */
    private static final double SKILL_DOMAIN = 2120.0;

    /** 发射间隔 400 tick = 20 秒。 */
    private static final int COOLDOWN_TICKS = 400;
    /** 简易领域持续时间（200 tick = 10 秒）。 */
    private static final int SIMPLE_DOMAIN_DURATION = 200;
    /** 深度集中效果等级（14 即 15 级）。 */
    private static final int ENDING_DEEP_CONCENTRATION_AMP = 14;

    /**
     * Counts down by one per tick only once the busy, target and enemy-domain checks pass, so it
     * pauses while the entity is casting, has no target or is reacting to a domain.
     */
    private static final String COOLDOWN_KEY = "rjjk_ending_skill_cd";
    private static final String DOMAIN_USED_KEY = "rjjk_ending_domain_used";
    /**
     * Grows without bound; the cast picks its skill by the index modulo 3.
     */
    private static final String ROTATION_KEY = "rjjk_ending_skill_idx";

    private ItadoriEndingHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks are ignored.
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof ItadoriYujiEndingEntity itadori)) return;

        // 深度集中恒定 15 级，每 tick 维护。
        ensureDeepConcentration(itadori);
        // 领域效果等级恒为 0，每 tick 维护。
        ensureClosedDomain(itadori);

        // 正在释放技能时不出手。
        if (itadori.getPersistentData().m_128459_("skill") != 0) return;
        // cast applies CURSED_TECHNIQUE with a duration of Integer.MAX_VALUE, so while it remains,
        // no new cast starts.
        if (itadori.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;

        LivingEntity target = itadori.m_5448_();
        // A missing or dead target stops the tick before any cooldown countdown.
        if (target == null || !target.m_6084_()) return;

        // 敌方开域 → 立即展开领域。
        if (isEnemyDomainActive(itadori, target)) {
            // 术式不可用时改用简易领域。
            if (isTechniqueDisabled(itadori)) {
                // Returns before the cooldown countdown, so the cooldown stays frozen during this
                // reaction.
                ensureSimpleDomain(itadori);
                return;
            }
            // An open domain is not cast again, and the cooldown is left unchanged.
            if (itadori.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                return; // 领域已开
            }
            cast(itadori, SKILL_DOMAIN, target);
            // The domain reaction resets the cooldown but does not set DOMAIN_USED_KEY, so the
            // first regular cast is still a domain.
            itadori.getPersistentData().m_128356_(COOLDOWN_KEY, (long) COOLDOWN_TICKS);
            return;
        }

        long cd = itadori.getPersistentData().m_128454_(COOLDOWN_KEY);
        // After a cast sets 400, 400 ticks decrement it to 0, and the next eligible tick casts.
        if (cd > 0) {
            itadori.getPersistentData().m_128356_(COOLDOWN_KEY, cd - 1);
            return; // 冷却中
        }

        boolean domainUsed = itadori.getPersistentData().m_128471_(DOMAIN_USED_KEY);
        if (!domainUsed) {
            // 首次出手：展开领域。
            itadori.getPersistentData().m_128379_(DOMAIN_USED_KEY, true);
            cast(itadori, SKILL_DOMAIN, target);
        } else {
            double[] rotation = {SKILL_ITADORI3, SKILL_CHOSO3, SKILL_CHOSO4};
            long idx = itadori.getPersistentData().m_128454_(ROTATION_KEY);
            // Index 0 gives 2110, 1 gives 1007, 2 gives 1008 and 3 wraps back to 2110.
            cast(itadori, rotation[(int) (idx % rotation.length)], target);
            itadori.getPersistentData().m_128356_(ROTATION_KEY, idx + 1);
        }
        itadori.getPersistentData().m_128356_(COOLDOWN_KEY, (long) COOLDOWN_TICKS);
    }

    /**
     * 敌方开域判定：自身带有 NEUTRALIZATION，或目标带有领域效果，或目标的 skill % 100 == 20。
     */
    private static boolean isEnemyDomainActive(LivingEntity entity, LivingEntity target) {
        // NEUTRALIZATION on the entity itself counts as an enemy domain.
        if (entity.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) return true;
        return target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || target.getPersistentData().m_128459_("skill") % 100 == 20;
    }

    /** 术式不可用：UNSTABLE、CANCEL_CURSED_TECHNIQUE 或 BRAIN_DAMAGE 任一存在。 */
    private static boolean isTechniqueDisabled(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
    }

    /** 没有简易领域时补上。 */
    private static void ensureSimpleDomain(LivingEntity entity) {
        if (!entity.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            // Added only when absent, so it is applied again each time the 200 ticks run out while
            // an enemy domain and a disabled technique persist.
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), SIMPLE_DOMAIN_DURATION, 0, true, true), null);
        }
    }

    /** 深度集中恒定 15 级、永久持续：缺失或不符时重新施加。 */
    private static void ensureDeepConcentration(LivingEntity entity) {
        MobEffectInstance cur = entity.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        // Applied again when the effect is missing, has another amplifier, or has any duration
        // other than -1.
        if (cur == null || cur.m_19564_() != ENDING_DEEP_CONCENTRATION_AMP || cur.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(),
                    -1, ENDING_DEEP_CONCENTRATION_AMP, false, false), null);
        }
    }

    /**
     * 领域效果等级不为 0 时，以等级 0 重新施加，保留原持续时间和显示设置。
     */
    private static void ensureClosedDomain(LivingEntity entity) {
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domain != null && domain.m_19564_() != 0) {
            // Keeps the remaining duration and both flags of the old instance and changes only the
            // amplifier.
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(), 0, domain.m_19571_(), domain.m_19572_()), null);
        }
    }

    /**
     * 面向目标后释放指定技能：重置计数器、写入 skill，并施加 CURSED_TECHNIQUE。
     */
    private static void cast(LivingEntity entity, double skill, LivingEntity target) {
        // 1) 计算朝向目标眼睛位置的 yaw / pitch。
        Vec3 delta = target.m_20299_(1.0f).m_82546_(entity.m_20299_(1.0f));
        // Horizontal distance to the target's eye position.
        double horizDist = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
        // atan2 of z over x minus 90 degrees. A target straight along +z gives atan2(1, 0) = 90°
        // and a yaw of 0.
        float targetYaw = (float) (Math.toDegrees(Math.atan2(delta.f_82481_, delta.f_82479_)) - 90.0);
        // A target above gives a negative pitch. When the target is almost straight above or
        // below, the pitch is set to 0.
        float targetPitch = horizDist > 1.0e-4
                ? (float) -Math.toDegrees(Math.atan2(delta.f_82480_, horizDist)) : 0f;

        // 2) 转向目标，头部朝向与身体一致。
        entity.m_146922_(targetYaw);
        entity.m_146926_(targetPitch);
        // The head yaw is set from the body yaw just written, so head and body face the same way.
        entity.m_5616_(entity.m_146908_());

        // 3) 重置计数器后写入技能并施加 CURSED_TECHNIQUE。
        ResetCounterProcedure.execute(entity);
        entity.getPersistentData().m_128347_("skill", skill);
        entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                Integer.MAX_VALUE, 0, false, false), null);
    }
}
