/*
 * Each server tick for a living DarkJogoEntity, this handler keeps several effects in place. It
 * forces the domain amplifier to 1 and removes BRAIN_DAMAGE. It runs a one-time meteor sequence
 * once health reaches 50% or below and casts Blazing Sun on a countdown. It also damages nearby
 * non-friendly entities every second tick. Meteor and Blazing Sun both require that the technique
 * is not locked and that the entity is not in the cursed spirit manipulation dimension; revived
 * bosses start neither. The hurt handler cancels one damage type against Dark Jogo and scales
 * damage it deals or takes while LAVA_ERUPTION is active.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.DarkJogoMeteorUtil;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.MaximumMeteorProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class DarkJogoHandler {

    /**
     * Outgoing damage multiplier: 10 becomes 13.
     */
    private static final float LAVA_ERUPTION_DAMAGE_BONUS = 1.3F;

    /**
     * Incoming damage multiplier: 10 becomes 8. A Dark Jogo hitting another gets both, so 10
     * becomes 10.4.
     */
    private static final float LAVA_ERUPTION_DAMAGE_REDUCTION = 0.8F;

    /**
     * Burn pulses run when the entity's own tick counter is even, so each Dark Jogo pulses on its
     * own schedule.
     */
    private static final int LAVA_BURN_INTERVAL_TICKS = 2;

    private static final double LAVA_BURN_RADIUS = 10.0D;

    /**
     * Dealt per pulse to each entity in range, so up to 50 pulses every 100 ticks.
     */
    private static final float LAVA_BURN_DAMAGE = 100.0F;

    private static final int DOMAIN_EXPANSION_LEVEL = 2;

    /**
     * A percentage compared with hpPct, not a fraction.
     */
    private static final double METEOR_HP_THRESHOLD = 50.0D;

    /**
     * Set when the meteor sequence starts and never cleared here, so the health trigger fires once
     * per entity.
     */
    private static final String KEY_METEOR_50 = "rjjk_darkjogo_meteor_50";

    /**
     * While true, the meteor procedure runs every tick the technique is usable.
     */
    private static final String KEY_METEOR_ACTIVE = "rjjk_darkjogo_meteor_active";

    /**
     * Absolute game time; the cooldown is done once the current time reaches it.
     */
    private static final String KEY_METEOR_COOLDOWN_UNTIL = "rjjk_darkjogo_meteor_cooldown_until";

    private static final long METEOR_COOLDOWN_TICKS = 200L;

    /**
     * Countdown decremented by one each tick; a cast is attempted only when it reaches 0.
     */
    private static final String BLAZING_SUN_CD = "rjjk_blazing_sun_cd";

    private static final int BLAZING_SUN_COOLDOWN_TICKS = 200;

    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:group_1"));

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof DarkJogoEntity entity)) {
            return;
        }
        if (entity.m_9236_().f_46443_) {
            return;
        }

        // Clearing the active flag on death keeps the meteor procedure from resuming.
        if (entity.m_21224_() || entity.m_21223_() <= 0.0F) {
            entity.getPersistentData().m_128379_(KEY_METEOR_ACTIVE, false);
            return;
        }

        MobEffectInstance fireResistance = entity.m_21124_(MobEffects.f_19607_);
        // Any instance whose duration is not -1 is replaced with a -1 one.
        if (fireResistance == null || fireResistance.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false), null);
        }

        if (!entity.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            entity.m_147215_(new MobEffectInstance(
                    ModMobEffects.LAVA_ERUPTION.get(), -1, 0, false, true), null);
        }

        MobEffectInstance resistance = entity.m_21124_(MobEffects.f_19606_);
        // Replaced unless both the amplifier is 3 and the duration is -1.
        if (resistance == null || resistance.m_19564_() != 3 || resistance.m_19557_() != -1) {
            entity.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false), null);
        }

        // Keep the domain expansion at amplifier 1 for its remaining duration
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domain != null && domain.m_19564_() != 1) {
            int duration = domain.m_19557_();
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    duration, 1, false, false), null);
        }

        // Removed on every tick it is found.
        if (entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) {
            entity.m_21195_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
        }

        // A revived boss never starts a meteor or Blazing Sun here and spares players from the
        // burn pulses.
        boolean revived = RevivedBossHandler.isRevivedPassive(entity);

        double maxHp = entity.m_21233_();
        // Health as a percentage: 300 of 600 gives 50, which meets the threshold. A non-positive
        // maximum gives 0, which also meets it.
        double hpPct = maxHp > 0.0D ? (entity.m_21223_() / maxHp) * 100.0D : 0.0D;
        boolean canUseMeteor = !rjjk$isTechniqueLocked(entity) && !rjjk$isBeingAbsorbed(entity);
        long gameTime = entity.m_9236_().m_46467_();
        boolean meteorCooldownDone = entity.getPersistentData().m_128454_(KEY_METEOR_COOLDOWN_UNTIL) <= gameTime;

        boolean meteorActive = entity.getPersistentData().m_128471_(KEY_METEOR_ACTIVE);
        // The end test runs even while the technique is locked, so a sequence whose cnt1 has
        // reached 160 is closed and gets a fresh 200-tick cooldown from that tick.
        if (meteorActive) {
            if (canUseMeteor) {
                MaximumMeteorProcedure.execute(entity.m_9236_(), entity);
            }
            if (entity.getPersistentData().m_128459_("cnt1") >= 160.0D) {
                entity.getPersistentData().m_128379_(KEY_METEOR_ACTIVE, false);
                entity.getPersistentData().m_128356_(KEY_METEOR_COOLDOWN_UNTIL, gameTime + METEOR_COOLDOWN_TICKS);
            }
        } else if (canUseMeteor && meteorCooldownDone && !revived && !DarkJogoMeteorUtil.hasUsedMeteor(entity)
                && !entity.getPersistentData().m_128471_(KEY_METEOR_50)
                && hpPct <= METEOR_HP_THRESHOLD) {
            // The cooldown is also set at the start, so a new sequence needs 200 ticks both after
            // its start and after its end.
            entity.getPersistentData().m_128379_(KEY_METEOR_50, true);
            entity.getPersistentData().m_128379_(KEY_METEOR_ACTIVE, true);
            entity.getPersistentData().m_128356_(KEY_METEOR_COOLDOWN_UNTIL, gameTime + METEOR_COOLDOWN_TICKS);
            MaximumMeteorProcedure.execute(entity.m_9236_(), entity);
        }

        int blazingCd = entity.getPersistentData().m_128451_(BLAZING_SUN_CD);
        // When the countdown is 0 but there is no live target, or a skill is already running, it
        // stays at 0 and the cast is retried on the next tick.
        if (blazingCd > 0) {
            entity.getPersistentData().m_128405_(BLAZING_SUN_CD, blazingCd - 1);
        } else if (canUseMeteor && !revived && entity.m_5448_() != null && entity.m_5448_().m_6084_()
                && entity.getPersistentData().m_128459_("skill") == 0.0D) {
            BlazingSunHandler.cast(entity);
            entity.getPersistentData().m_128405_(BLAZING_SUN_CD, BLAZING_SUN_COOLDOWN_TICKS);
        }

        if (entity.f_19797_ % LAVA_BURN_INTERVAL_TICKS == 0) {
            AABB box = new AABB(entity.m_20183_()).m_82400_(LAVA_BURN_RADIUS);
            for (LivingEntity target : entity.m_9236_().m_6443_(LivingEntity.class, box, t -> t != entity)) {
                // Revived status is checked per target, so players are skipped only while it
                // holds.
                if (RevivedBossHandler.isRevivedPassive(entity) && target instanceof Player) {
                    continue;
                }
                // Entities tagged group_1 and those JujutsuEntityCompat reports as friendly take
                // no burn damage.
                if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) {
                    continue;
                }
                if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(entity, target)) {
                    continue;
                }
                target.m_6469_(entity.m_269291_().m_269549_(), LAVA_BURN_DAMAGE);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Damage with no living source leaves attacker null, so only the victim-side checks can
        // apply.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        // Damage of this type is cancelled outright for Dark Jogo, before either multiplier
        // applies.
        if (victim instanceof DarkJogoEntity && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }

        if (attacker instanceof DarkJogoEntity
                && attacker.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            event.setAmount(event.getAmount() * LAVA_ERUPTION_DAMAGE_BONUS);
        }

        if (victim instanceof DarkJogoEntity
                && victim.m_21023_(ModMobEffects.LAVA_ERUPTION.get())) {
            event.setAmount(event.getAmount() * LAVA_ERUPTION_DAMAGE_REDUCTION);
        }
    }

    /**
     * Locked by CANCEL_CURSED_TECHNIQUE or by an f_19597_ effect at amplifier 99 or higher; lower
     * amplifiers, such as the 10 from castDabura14, do not lock.
     */
    private static boolean rjjk$isTechniqueLocked(LivingEntity entity) {
        if (entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) {
            return true;
        }
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    /**
     * True only while Dark Jogo is inside the cursed spirit manipulation dimension.
     */
    private static boolean rjjk$isBeingAbsorbed(LivingEntity entity) {
        return entity.m_9236_().m_46472_()
                .equals(net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension")));
    }
}
