/*
 * Drives the YujiDaburaEntity each living tick and adjusts combat events around it. onLivingTick
 * keeps a floor of buffs on the entity and toggles its reverse healing by health. It also starts
 * skills by writing a number into the persistent "skill" key and adding an endless
 * CURSED_TECHNIQUE effect. manageChargeSkills then times each started skill and cancels it when
 * that effect is gone or the timeout passes. Kick cooldown and charge start are world-time stamps
 * kept in persistent data, and resolveDaburaOwner traces damage sources back to a Dabura for the
 * attack and hurt handlers.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class YujiDaburaHandler {

    /**
     * Amplifier floors held by forceMinEffect every tick; amplifiers count from 0, so HASTE_AMP 9
     * is shown as level 10.
     */
    private static final int DOMAIN_EXPANSION_LEVEL = 2;
    private static final int RESISTANCE_AMP = 3;
    private static final int HASTE_AMP = 9;
    private static final int REGEN_AMP = 2;
    private static final int ZONE_AMP = 2;
    private static final int SUB_LIGHT_AMP = 0;
    /**
     * Reverse healing switches on at or below half of max health, e.g. 100 of 200, and off again
     * only at full health.
     */
    private static final double REVERSE_HEAL_HEALTH_RATIO = 0.5;

    /**
     * The barrage is queued only on world ticks divisible by MALICE_INTERVAL_TICKS, so at most
     * once per 100 ticks.
     */
    private static final double MALICIOUS_LIGHT_BARRAGE_SKILL = 7106.0;
    private static final int MALICE_INTERVAL_TICKS = 100;

    private static final double RELATIVISTIC_KICK_SKILL = 7119.0;
    private static final float RELATIVISTIC_KICK_MAXHP_BONUS = 0.05f;
    /**
     * With max health 200, the one-time sub-light kick fires once health is at most 160;
     * SUB_LIGHT_KICK_DONE_KEY stops it repeating.
     */
    private static final double SUB_LIGHT_KICK_HEALTH_RATIO = 0.8;
    private static final String SUB_LIGHT_KICK_DONE_KEY = "rjjk_yuji_dabura_sub_light_kick_done";
    /**
     * Cooldown shared by the sub-light kick and the Sukuna-Gojo teleport: stamped at world time
     * 5000, both are usable again from 6000.
     */
    private static final long RELATIVISTIC_KICK_COOLDOWN_TICKS = 1000L;
    private static final String RELATIVISTIC_KICK_LAST_USED_KEY = "rjjk_yuji_dabura_kick_last";
    private static final double TECHNIQUE_REVERSAL_DARK_SKILL = 7115.0;
    private static final String DOMAIN_EXPANDED_KEY = "rjjk_yuji_dabura_domain_expanded";
    /**
     * Same value as RELATIVISTIC_KICK_SKILL, so the teleport also gets the kick's max-health bonus
     * in onLivingHurt and its 300-tick charge timeout.
     */
    private static final double SUKUNA_GOJO_TELEPORT_SKILL = 7119.0;

    /**
     * Ticks a charge skill may run after its start was stamped; a stored start of 0 means no
     * charge is being timed.
     */
    private static final long CHARGE_TIMEOUT_RELATIVISTIC = 300L;
    private static final long CHARGE_TIMEOUT_OTHER = 80L;
    private static final String CHARGE_START_KEY = "rjjk_yuji_dabura_charge_start";

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof YujiDaburaEntity)) return;

        forceMinEffect(entity, MobEffects.f_19606_, RESISTANCE_AMP);
        forceMinEffect(entity, MobEffects.f_19598_, HASTE_AMP);
        forceMinEffect(entity, MobEffects.f_19605_, REGEN_AMP);
        forceMinEffect(entity, JujutsucraftModMobEffects.ZONE.get(), ZONE_AMP);

        // During a technique meltdown, as reported by SubLightHandler, both sub-light effects are
        // stripped instead of held at their floor.
        if (SubLightHandler.isTechniqueMeltdown(entity)) {
            entity.m_21195_(ModMobEffects.SUB_LIGHT.get());
            entity.m_21195_(MobEffects.f_19619_);
        } else {
            forceMinEffect(entity, ModMobEffects.SUB_LIGHT.get(), SUB_LIGHT_AMP);
            forceMinEffect(entity, MobEffects.f_19619_, SUB_LIGHT_AMP);
        }

        // Keep the domain expansion effect pinned at amplifier 1
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domain != null && domain.m_19564_() != 1) {
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(), 1, domain.m_19571_(), domain.m_19572_()), null);
        }

        // Skill starters run in this fixed order and each needs skill 0, so the first to fire this
        // tick wins: darkness on domain start, then the Sukuna-Gojo teleport, then the barrage,
        // then the sub-light kick.
        manageReverseHeal(entity);
        triggerDarknessAfterDomain(entity);
        teleportAttackSukunaGojo(entity);

        double skill = entity.getPersistentData().m_128459_("skill");

        if (skill == 0.0 && entity instanceof Mob mob
                && mob.m_5448_() instanceof LivingEntity
                && entity.m_9236_().m_46467_() % MALICE_INTERVAL_TICKS == 0L) {
            entity.getPersistentData().m_128347_("skill", MALICIOUS_LIGHT_BARRAGE_SKILL);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }

        // Re-read because the barrage step may have just set a skill.
        skill = entity.getPersistentData().m_128459_("skill");
        if (skill == 0.0 && !entity.getPersistentData().m_128471_(SUB_LIGHT_KICK_DONE_KEY)
                && canUseRelativisticKick(entity)
                && entity.m_21233_() > 0F
                && entity.m_21223_() <= entity.m_21233_() * SUB_LIGHT_KICK_HEALTH_RATIO) {
            // The done flag and cooldown stamp are written before the skill, so the kick cannot
            // fire again on a later tick.
            entity.getPersistentData().m_128379_(SUB_LIGHT_KICK_DONE_KEY, true);
            markRelativisticKickUsed(entity);
            entity.getPersistentData().m_128347_("skill", RELATIVISTIC_KICK_SKILL);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }

        // Runs last so a skill set earlier in this tick gets its start stamped in the same tick.
        manageChargeSkills(entity);
    }

    /**
     * Replaces the effect only when it is missing or weaker, so a stronger instance applied
     * elsewhere is left alone.
     */
    private static void forceMinEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        if (current == null || current.m_19564_() < amplifier) {
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false), null);
        }
    }

    /**
     * PRESS_M follows the reverse effect set here; while isAffectedByUnlimitedVoid holds, both are
     * cleared on every tick so the effect cannot stay.
     */
    private static void manageReverseHeal(LivingEntity entity) {
        if (isAffectedByUnlimitedVoid(entity)) {
            entity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            entity.getPersistentData().m_128379_("PRESS_M", false);
            return;
        }

        boolean hasReverse = entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());

        // Between half and full health nothing changes, so healing that has started continues
        // until health is back at max.
        if (entity.m_21233_() > 0F && entity.m_21223_() <= entity.m_21233_() * REVERSE_HEAL_HEALTH_RATIO) {
            if (!hasReverse) {
                entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                        -1, 1, false, false), null);
                entity.getPersistentData().m_128379_("PRESS_M", true);
            }
        } else if (hasReverse && entity.m_21223_() >= entity.m_21233_()) {
            entity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
            entity.getPersistentData().m_128379_("PRESS_M", false);
        }
    }

    private static boolean isAffectedByUnlimitedVoid(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())
                || entity.m_21023_(MobEffects.f_19599_);
    }

    private static void triggerDarknessAfterDomain(LivingEntity entity) {
        boolean domainActive = entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // DOMAIN_EXPANDED_KEY holds the previous tick's state; comparing it finds the tick on
        // which the domain begins.
        boolean wasDomainActive = entity.getPersistentData().m_128471_(DOMAIN_EXPANDED_KEY);

        if (domainActive && !wasDomainActive) {
            // If another skill is busy on that tick, the darkness is skipped rather than retried,
            // because the flag below is updated either way.
            if (entity.getPersistentData().m_128459_("skill") == 0.0) {
                entity.getPersistentData().m_128347_("skill", TECHNIQUE_REVERSAL_DARK_SKILL);
                entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false), null);
            }
        }

        entity.getPersistentData().m_128379_(DOMAIN_EXPANDED_KEY, domainActive);
    }

    // Runs last so attacks from a Dabura (or its summons) are never left cancelled
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Uncancels every attack traced to a Dabura, including ones aimed at the Dabura itself;
        // onLivingHurt then cancels those.
        if (resolveDaburaOwner(event.getSource()) == null) return;
        event.setCanceled(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getEntity() instanceof YujiDaburaEntity self) {
            // Damage the Dabura deals to itself, directly or through an owned summon or
            // projectile, is cancelled.
            if (resolveDaburaOwner(event.getSource()) == self) {
                event.setCanceled(true);
            }
            return;
        }

        YujiDaburaEntity kickCaster = resolveDaburaOwner(event.getSource());
        // While the kick skill value is set, each hit traced to the caster gains 5% of the
        // target's max health, e.g. +20 on a 400-health target; HIGHEST priority adds it before
        // later handlers see the amount.
        if (kickCaster != null && kickCaster.getPersistentData().m_128459_("skill") == RELATIVISTIC_KICK_SKILL) {
            LivingEntity target = event.getEntity();
            if (target.m_21233_() > 0F) {
                event.setAmount(event.getAmount() + target.m_21233_() * RELATIVISTIC_KICK_MAXHP_BONUS);
            }
        }
    }

    // Follows projectile and OWNER_UUID links (up to 4 hops) to find the Dabura behind a damage source
    private static YujiDaburaEntity resolveDaburaOwner(DamageSource source) {
        if (source == null) return null;

        // Prefers m_7639_ and falls back to m_7640_ when it is null.
        Entity cur = source.m_7639_();
        if (cur == null) cur = source.m_7640_();
        if (cur == null) return null;

        if (cur instanceof YujiDaburaEntity direct) return direct;

        // A projectile is replaced by its shooter only when the shooter is a LivingEntity.
        if (cur instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity) {
            cur = projectile.m_19749_();
        }

        // Each hop reads OWNER_UUID and resolves it with GetEntityFromUUIDProcedure; the walk
        // stops on an empty UUID, a non-living owner or an entity that owns itself.
        for (int i = 0; i < 4; i++) {
            if (cur instanceof YujiDaburaEntity dabura) return dabura;
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == cur) break;
            cur = owner;
        }

        // Checked again because the fourth hop can land on a Dabura that the loop never tests.
        return cur instanceof YujiDaburaEntity ? (YujiDaburaEntity) cur : null;
    }

    private static void manageChargeSkills(LivingEntity entity) {
        double skill = entity.getPersistentData().m_128459_("skill");

        // Any skill outside the charge set, including 0, clears the stamp so the next charge is
        // timed from scratch.
        if (!isDaburaChargeSkill(skill)) {
            entity.getPersistentData().m_128356_(CHARGE_START_KEY, 0L);
            return;
        }

        long start = entity.getPersistentData().m_128454_(CHARGE_START_KEY);
        // On the first tick a charge is seen only the start is stored; checks begin on the
        // following tick.
        if (start == 0L) {
            entity.getPersistentData().m_128356_(CHARGE_START_KEY, entity.m_9236_().m_46467_());
            return;
        }

        boolean driveActive = entity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        // If CURSED_TECHNIQUE has been removed, the skill is cancelled at once.
        if (!driveActive) {
            cancelChargeSkill(entity);
            return;
        }

        long timeout = (skill == RELATIVISTIC_KICK_SKILL) ? CHARGE_TIMEOUT_RELATIVISTIC : CHARGE_TIMEOUT_OTHER;
        // Example: start 1000 with timeout 80 cancels once world time reaches 1081.
        if (entity.m_9236_().m_46467_() - start > timeout) cancelChargeSkill(entity);
    }

    private static boolean isDaburaChargeSkill(double skill) {
        return skill == 7105.0 || skill == 7106.0 || skill == 7107.0
                || skill == 7109.0 || skill == 7110.0
                || skill == 7115.0 || skill == 7119.0;
    }

    /**
     * Skill, effect, counter and stamp are cleared together so the starters in onLivingTick see
     * skill 0 on the next tick.
     */
    private static void cancelChargeSkill(LivingEntity entity) {
        entity.getPersistentData().m_128347_("skill", 0.0);
        entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        ResetCounterProcedure.execute(entity);
        entity.getPersistentData().m_128356_(CHARGE_START_KEY, 0L);
    }

    private static void teleportAttackSukunaGojo(LivingEntity entity) {
        // Fires whenever the current target is a SukunaGojoEntity, no skill is running and the
        // shared cooldown allows; the counter is reset before the skill is set.
        if (entity instanceof Mob mob
                && mob.m_5448_() instanceof SukunaGojoEntity
                && entity.getPersistentData().m_128459_("skill") == 0.0
                && canUseRelativisticKick(entity)) {
            markRelativisticKickUsed(entity);
            ResetCounterProcedure.execute(entity);
            entity.getPersistentData().m_128347_("skill", SUKUNA_GOJO_TELEPORT_SKILL);
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false), null);
        }
    }

    private static boolean canUseRelativisticKick(LivingEntity entity) {
        // Compares elapsed world time against the stored stamp, so the cooldown needs no per-tick
        // countdown.
        return entity.m_9236_().m_46467_() - entity.getPersistentData().m_128454_(RELATIVISTIC_KICK_LAST_USED_KEY)
                >= RELATIVISTIC_KICK_COOLDOWN_TICKS;
    }

    private static void markRelativisticKickUsed(LivingEntity entity) {
        // Both kick starters call this with the current world time.
        entity.getPersistentData().m_128356_(RELATIVISTIC_KICK_LAST_USED_KEY, entity.m_9236_().m_46467_());
    }
}
