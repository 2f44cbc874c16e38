/*
 * Runs the per-tick server logic for StrongestOutputRyuEntity. It keeps a permanent resistance at
 * amplifier 3, and turns the entity into a sorcerer once HypotheticalJujutsuHandler reports that
 * ultimate violence is unlocked. At or below 30% health it keeps strength at amplifier 59 or above
 * and deep concentration at amplifier 3 or above, checking every tick. At or below 20% it fires
 * UltimateCursedCannonProcedure once, after setting the skill value and a cursed-technique effect.
 * Progress flags live in the entity's persistent data, so the cannon fires once for as long as
 * that data persists.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.util.UltimateCursedCannonProcedure;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StrongestOutputRyuHandler {
    /**
     * Both thresholds are percentages compared with hpPct on a 0–100 scale, not fractions.
     */
    private static final double FULL_POWER_HP_THRESHOLD = 30.0;   // HP≤30% 强制力量强化
    private static final double CANNON_HP_THRESHOLD     = 20.0;   // HP≤20% 自动使用终极诅咒炮弹
    private static final int    FULL_POWER_STRENGTH_BONUS = 2;
    /**
     * Also reused as the resistance amplifier, so resistance and deep concentration share
     * amplifier 3.
     */
    private static final int    DEEP_CONCENTRATION_AMP = 3;       // 极深咏唱 IV

    private static final String KEY_FULL_POWER = "rjjk_ryu_full_power";
    private static final String KEY_CANNON_20  = "rjjk_ryu_cannon_20";

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof StrongestOutputRyuEntity ryu)) return;
        if (ryu.m_9236_().f_46443_) return;

        // 终极暴力已解锁时，将其设为咒术师（非诅咒师），并补全 friend_num
        if (!ryu.getPersistentData().m_128471_("JujutsuSorcerer")
        && HypotheticalJujutsuHandler.ultimateViolenceUnlocked(ryu.m_20194_())) {
            // Because of the JujutsuSorcerer guard this runs once; a later change to CurseUser is
            // not undone here.
            ryu.getPersistentData().m_128379_("JujutsuSorcerer", true);
            ryu.getPersistentData().m_128379_("CurseUser", false);
            // Only a zero friend_num is replaced with 256, which includes a missing key since it
            // reads as 0; any other value is kept.
            if (ryu.getPersistentData().m_128459_("friend_num") == 0) {
                ryu.getPersistentData().m_128347_("friend_num", 256.0);
            }
        }

        // 抗性提升 IV：每 tick 确保为永久效果
        MobEffectInstance resistance = ryu.m_21124_(MobEffects.f_19606_);
        // Resistance is re-added whenever it is not exactly amplifier 3 with infinite duration.
        if (resistance == null || resistance.m_19564_() != DEEP_CONCENTRATION_AMP || resistance.m_19557_() != -1) {
            ryu.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, DEEP_CONCENTRATION_AMP, false, false), null);
        }

        // HP≤30%：强制力量 60 级 + 极深咏唱 IV
        double maxHp = ryu.m_21233_();
        // A maximum health of zero or less counts as 0%, which triggers both low-health branches
        // instead of dividing by zero; 40 of 200 HP gives 20%, meeting both thresholds.
        double hpPct = maxHp > 0 ? (ryu.m_21223_() / maxHp) * 100.0 : 0;

        if (hpPct <= FULL_POWER_HP_THRESHOLD) {
            if (!ryu.getPersistentData().m_128471_(KEY_FULL_POWER)) {
                ryu.getPersistentData().m_128379_(KEY_FULL_POWER, true);
            }
            // Applied on every low-health tick: forceStrength keeps equal or higher amplifiers, so
            // 59 (level 60) works as a floor.
            forceStrength(ryu, 59);
            forceDeepConcentration(ryu);
        }

        // HP≤20%：自动使用终极诅咒炮弹（仅一次）
        if (!ryu.getPersistentData().m_128471_(KEY_CANNON_20) && hpPct <= CANNON_HP_THRESHOLD) {
            if (!ryu.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                    && ryu.getPersistentData().m_128459_("skill") == 0) {
                // The flag is set before the procedure runs, so the cannon is not retried even if
                // execute fails.
                ryu.getPersistentData().m_128379_(KEY_CANNON_20, true);
                ryu.getPersistentData().m_128347_("skill", 1209.0);
                // Integer.MAX_VALUE is used as the duration here, unlike the -1 used elsewhere.
                ryu.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);

                UltimateCursedCannonProcedure.execute(ryu.m_9236_(), ryu.m_20185_(), ryu.m_20186_(), ryu.m_20189_(), ryu);
            }
        }
    }

    /**
     * Raises strength to the given amplifier only when it is absent or lower; a higher existing
     * strength is never lowered.
     */
    private static void forceStrength(LivingEntity entity, int amplifier) {
        MobEffectInstance cur = entity.m_21124_(MobEffects.f_19600_);
        if (cur != null && cur.m_19564_() >= amplifier) return;
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amplifier, false, false), null);
    }

    /**
     * Works like forceStrength, with amplifier 3 and the effect icon shown.
     */
    private static void forceDeepConcentration(LivingEntity entity) {
        MobEffectInstance cur = entity.m_21124_(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
        if (cur != null && cur.m_19564_() >= DEEP_CONCENTRATION_AMP) return;
        entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(), -1, DEEP_CONCENTRATION_AMP, false, false, true), null);
    }
}
