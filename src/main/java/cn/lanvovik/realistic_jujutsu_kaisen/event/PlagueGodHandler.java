package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JujutsuEntityCompat;

import java.util.List;

import net.mcreator.jujutsucraft.entity.BloodBallEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>
 * The Plague God boss — all of its behaviour driven from one tick handler:
 * </p>
 *
 * <ul>
 *   <li>Always carries the disaster bacteria effect, which raises the damage it deals
 *       and lowers the damage it takes.</li>
 *   <li>Periodically releases a poison burst of the five diseases on every hostile
 *       nearby; while its domain expansion is active the diseases escalate over time.</li>
 *   <li>Counts its hits on a target; every few hits during its domain expansion the
 *       target's diseases escalate.</li>
 *   <li>Bai Lian: converges green curse blood into a row of blood balls.</li>
 *   <li>Piercing Blood: after Bai Lian, fires a piercing beam once per tick for a short time.</li>
 *   <li>Xue Chao: damages and knocks back every hostile within range.</li>
 *   <li>Curse burst: runs the green cursed fire around itself.</li>
 * </ul>
 *
 * <p>Data stored on each victim:
 * <ul>
 *   <li>{@link #VIC_PLAGUE_LEVEL} — the amplifier of the victim's five diseases.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class PlagueGodHandler {

    /** Damage multiplier for the boss's attacks while its disaster bacteria effect is active. */
    private static final float DISASTER_DAMAGE_BONUS = 1.25F;
    /** Damage reduction while its own disaster bacteria effect is active. */
    private static final float DISASTER_DAMAGE_REDUCTION = 0.75F;

    /** Poison-burst interval (ticks). */
    private static final int POISON_INTERVAL_TICKS = 100;
    /** Poison-burst radius around the boss. */
    private static final double POISON_RADIUS = 15.0;
    /** Duration of the disease effects applied to a victim. */
    private static final int DISEASE_DURATION_TICKS = 400;
    /** Domain expansion level. */
    private static final int DOMAIN_EXPANSION_LEVEL = 2;
    /** Radius of influence of plague god's domain expansion (same as xue chao). */
    private static final double DOMAIN_RADIUS = 15.0;
    /** Interval for plague god domain expansion escalation (ticks). */
    private static final int DOMAIN_ESCALATION_TICKS = 100;

    /* ---- vic plague levels ---- */
    /** Hits required to level up a plague god's victim's plague by 1. */
    private static final int HITS_PER_LEVEL = 3;

    /* ---- Blood-Manipulation cooldowns (ticks) ---- */
    private static final long BAI_LIAN_COOLDOWN = 600L;
    /**
     * Xue Chao has no other gate than this cooldown and a target, so it fires at most once every
     * 200 ticks, whenever the boss has a target.
     */
    private static final long XUE_CHAO_COOLDOWN = 200L;

    /** Skill id of the green cursed-fire curse burst. */
    public static final double SKILL_CURSE_BURST = 2507.0;
    /** Technique id of the plague technique. */
    private static final double PLAGUE_TECHNIQUE = 25.0;
    /** Wheel slot of the curse burst. */
    private static final double WHEEL_SLOT_CURSE_BURST = 7.0;
    /**
     * Passed to TechniqueDecideProcedure as the cost of the curse-burst slot.
     */
    private static final double CURSE_BURST_COST = 250.0;
    /**
     * The boss re-arms the curse burst 400 ticks after each start, whether or not the fire is
     * still running.
     */
    private static final long CURSE_BURST_COOLDOWN = 400L;

    /**
     * Persistent-data keys on the boss; the cooldown keys hold the absolute game time at which the
     * skill may fire again.
     */
    private static final String KEY_CURSE_BURST_CD = "rjjk_pg_curse_burst_cd";
    private static final String KEY_CURSE_BURST_ACTIVE = "rjjk_pg_curse_burst_active";

    /**
     * KEY_CONVERGED is set by Bai Lian and consumed on the next tick to start the beam;
     * KEY_PIERCING_ACTIVE and KEY_PIERCING_TICK then drive it.
     */
    private static final String KEY_CONVERGED = "rjjk_pg_converged";
    private static final String KEY_PIERCING_ACTIVE = "rjjk_pg_piercing_active";
    private static final String KEY_PIERCING_TICK = "rjjk_pg_piercing_tick";
    private static final String KEY_BAI_LIAN_CD = "rjjk_pg_bailian_cd";
    private static final String KEY_XUE_CHAO_CD = "rjjk_pg_xuechao_cd";

    /**
     * KEY_LAST_POISON is written on each burst but is never read here; only KEY_LAST_DOMAIN_ESC
     * gates timing.
     */
    private static final String KEY_LAST_POISON = "rjjk_pg_last_poison";
    private static final String KEY_LAST_DOMAIN_ESC = "rjjk_pg_last_domain_esc";

    /** Per-vic plague god plague level stored on the victim (0 = default, 1 = level 1, etc.). */
    private static final String VIC_PLAGUE_LEVEL = "rjjk_plague_level";
    /** Hit counter for vic plague leveling. */
    private static final String VIC_HIT_COUNT = "rjjk_plague_hit_count";
    /** Tick of last hit received. */
    private static final String VIC_LAST_HIT = "rjjk_plague_last_hit";

    /**
     * Entity types in this tag are skipped by the poison burst, the beam and Xue Chao, but not by
     * domain escalation.
     */
    private static final TagKey<EntityType<?>> FRIENDLY_GROUP_TAG =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    new ResourceLocation("forge:group_1")
            );

    /**
     * While the boss sits in this dimension its tick logic stops entirely and its hits do not
     * level up a victim's plague.
     */
    private static final ResourceKey<Level> SPIRIT_MANIPULATION_DIM = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension")
    );

    /** Green curse-power particle used for all of the boss's effects. */
    private static SimpleParticleType darkGreenParticle() {
        return JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get();
    }

    /* ===================================================================== */
    /*  Living tick                                                           */
    /* ===================================================================== */

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Every other living entity returns here, so the rest of the method runs only for the
        // boss.
        if (!(event.getEntity() instanceof PlagueGodEntity boss)) return;
        // Client side returns early; the cast to ServerLevel below relies on this check.
        if (boss.m_9236_().f_46443_) return;
        if (boss.m_9236_().m_46472_().equals(SPIRIT_MANIPULATION_DIM)) return;

        ServerLevel level = (ServerLevel) boss.m_9236_();
        long gameTime = level.m_46467_();

        // Always carry the disaster bacteria effect.
        if (!boss.m_21023_(ModMobEffects.DISASTER_BACTERIA.get())) {
            // Duration -1 makes the effect infinite, so this re-applies only after something
            // removes it.
            boss.m_147215_(new MobEffectInstance(ModMobEffects.DISASTER_BACTERIA.get(), -1, 0, false, true), null);
        }

        // Keep an active domain expansion at amplifier 1.
        MobEffectInstance domain = boss.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        boolean domainActive = domain != null;
        // Re-applying keeps the remaining duration and only forces the amplifier to 1.
        if (domainActive && domain.m_19564_() != 1) {
            boss.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    domain.m_19557_(), 1, false, false), null);
        }

        // Periodic poison burst of the five diseases.
        if (boss.f_19797_ % POISON_INTERVAL_TICKS == 0) {
            // Keyed on the boss's own tick count, so bursts come every 100 ticks of the boss's
            // life, not of world time.
            boss.getPersistentData().m_128356_(KEY_LAST_POISON, gameTime);
            releasePoison(level, boss);
        }

        // Domain expansion: escalate diseases over time on nearby targets.
        if (domainActive && gameTime - boss.getPersistentData().m_128454_(KEY_LAST_DOMAIN_ESC) >= DOMAIN_ESCALATION_TICKS) {
            boss.getPersistentData().m_128356_(KEY_LAST_DOMAIN_ESC, gameTime);
            for (LivingEntity target : entitiesInRadius(level, boss, DOMAIN_RADIUS)) {
                // Skip own constructs and friendlies.
                if (isOwnConstruct(target)) continue;
                if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(boss, target)) continue;
                escalateDiseases(target, 1);
            }
        }

        // Piercing blood advancement.
        if (boss.getPersistentData().m_128471_(KEY_PIERCING_ACTIVE)) {
            // While the beam runs, the converged branch below cannot start a second one.
            advancePiercingBlood(level, boss);
        } else if (boss.getPersistentData().m_128471_(KEY_CONVERGED)) {
            // Convergence complete -> fire piercing beam.
            boss.getPersistentData().m_128379_(KEY_CONVERGED, false);
            boss.getPersistentData().m_128379_(KEY_PIERCING_ACTIVE, true);
            boss.getPersistentData().m_128405_(KEY_PIERCING_TICK, 0);
            // This call is beam tick 0; advancePiercingBlood then fires ticks 1 to 12, 13 beams in
            // all.
            firePiercingBeam(level, boss);
        }

        // Blood Manipulation AI.
        LivingEntity target = boss.m_5448_();
        // Bai Lian needs its cooldown over, a 40-tick beat, a target more than 3 blocks away and
        // no convergence or beam already under way.
        if (target != null && boss.getPersistentData().m_128454_(KEY_BAI_LIAN_CD) <= gameTime
                && boss.f_19797_ % 40 == 0 && boss.m_20270_(target) > 3.0
                && !boss.getPersistentData().m_128471_(KEY_CONVERGED)
                && !boss.getPersistentData().m_128471_(KEY_PIERCING_ACTIVE)) {
            castBaiLian(level, boss, target);
        }

        if (target != null && boss.getPersistentData().m_128454_(KEY_XUE_CHAO_CD) <= gameTime) {
            castXueChao(level, boss);
        }

        // Skill curse-burst maintenance.
        if (boss.getPersistentData().m_128471_(KEY_CURSE_BURST_ACTIVE)) {
            // The burst stays active while execute returns true; a false return ends it.
            if (!GreenCursedFireProcedure.execute(level, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), boss)) {
                boss.getPersistentData().m_128379_(KEY_CURSE_BURST_ACTIVE, false);
            }
        } else if (target != null
                && boss.getPersistentData().m_128454_(KEY_CURSE_BURST_CD) <= gameTime
                && boss.getPersistentData().m_128459_("skill") == 0.0
                && !boss.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            // The cooldown is set before the first execute call, so a burst that ends at once
            // still costs the full cooldown.
            boss.getPersistentData().m_128356_(KEY_CURSE_BURST_CD, gameTime + CURSE_BURST_COOLDOWN);
            boss.getPersistentData().m_128379_(KEY_CURSE_BURST_ACTIVE, true);
            GreenCursedFireProcedure.execute(level, boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), boss);
        }
    }

    /* ===================================================================== */
    /*  Damage: disaster bacteria scaling, disease escalation                 */
    /* ===================================================================== */

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only the server applies damage scaling and hit counting.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        // The causing entity is used, so projectiles the boss owns count as its hits.
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity src ? src : null;

        // Plague god deals more damage while its own disaster bacteria effect is active.
        if (attacker instanceof PlagueGodEntity && attacker.m_21023_(ModMobEffects.DISASTER_BACTERIA.get())) {
            event.setAmount(event.getAmount() * DISASTER_DAMAGE_BONUS);
        }
        // Plague god takes less from any source while the effect is active.
        if (victim instanceof PlagueGodEntity && victim.m_21023_(ModMobEffects.DISASTER_BACTERIA.get())) {
            // When the boss hits itself both factors apply: 1.25 × 0.75 = 0.9375 of the damage.
            event.setAmount(event.getAmount() * DISASTER_DAMAGE_REDUCTION);
        }

        // Plague god level escalation — plague god's victim's plague levels up on hit.
        if (attacker instanceof PlagueGodEntity) {
            if (victim != attacker && !isOwnConstruct(victim)) {
                boolean storedInManip = attacker.m_9236_().m_46472_().equals(SPIRIT_MANIPULATION_DIM);
                // VIC_LAST_HIT is recorded but not read in this class.
                victim.getPersistentData().m_128356_(VIC_LAST_HIT, victim.m_9236_().m_46467_());
                // Hits are counted even inside the spirit dimension and carry over once the boss
                // leaves it.
                int hits = victim.getPersistentData().m_128451_(VIC_HIT_COUNT) + 1;
                victim.getPersistentData().m_128405_(VIC_HIT_COUNT, hits);

                // Level-up path: triggered when hit threshold reached and not in spirit dim.
                if (!storedInManip && hits >= HITS_PER_LEVEL) {
                    // The counter resets at the threshold even without the domain, so those three
                    // hits then escalate nothing.
                    victim.getPersistentData().m_128405_(VIC_HIT_COUNT, 0);
                    if (((PlagueGodEntity) attacker).m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                        escalateDiseases(victim, 1);
                    }
                }
            }
        }
    }

    /* ===================================================================== */
    /*  Poison burst (curse cloud)                                          */
    /* ===================================================================== */

    private static void releasePoison(ServerLevel level, PlagueGodEntity boss) {
        for (LivingEntity target : entitiesInRadius(level, boss, POISON_RADIUS)) {
            // Skip own constructs and friendlies.
            if (isOwnConstruct(target)) continue;
            if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
            if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(boss, target)) continue;
            applyDiseases(target, boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()));
        }
    }

    private static void applyDiseases(LivingEntity target, boolean escalate) {
        // A victim with no disease left starts again from level 0, whatever level it reached
        // before.
        if (!hasAnyDisease(target)) target.getPersistentData().m_128405_(VIC_PLAGUE_LEVEL, 0);
        int level = target.getPersistentData().m_128451_(VIC_PLAGUE_LEVEL);
        if (level < 0) level = 0;
        // While the domain is active, each burst on an infected target raises the amplifier by
        // one: a target at level 2 gets level 3 and a fresh 400-tick duration.
        if (escalate && hasAnyDisease(target)) level++;
        target.getPersistentData().m_128405_(VIC_PLAGUE_LEVEL, level);
        applyFiveDiseases(target, level, DISEASE_DURATION_TICKS);
    }

    /**
     * Escalates the five disease levels on a target by {@code by}, starting from 0
     * when the target has none of the diseases.
     */
    private static void escalateDiseases(LivingEntity target, int by) {
        // The effects expire after 400 ticks, and escalation then begins again from 0.
        if (!hasAnyDisease(target)) target.getPersistentData().m_128405_(VIC_PLAGUE_LEVEL, 0);
        int level = target.getPersistentData().m_128451_(VIC_PLAGUE_LEVEL) + by;
        target.getPersistentData().m_128405_(VIC_PLAGUE_LEVEL, level);
        applyFiveDiseases(target, level, DISEASE_DURATION_TICKS);
    }

    /**
     * All five effects share one amplifier and duration, replacing any existing instance through
     * forceAddEffect.
     */
    private static void applyFiveDiseases(LivingEntity target, int amplifier, int duration) {
        target.m_147215_(new MobEffectInstance(ModMobEffects.VIRUS_SMALLPOX.get(), duration, amplifier, false, false), null);
        target.m_147215_(new MobEffectInstance(ModMobEffects.MALICIOUS_FLU.get(), duration, amplifier, false, false), null);
        target.m_147215_(new MobEffectInstance(ModMobEffects.RETROVIRUS.get(), duration, amplifier, false, false), null);
        target.m_147215_(new MobEffectInstance(ModMobEffects.EBOLA.get(), duration, amplifier, false, false), null);
        target.m_147215_(new MobEffectInstance(ModMobEffects.BLACK_DEATH.get(), duration, amplifier, false, false), null);
    }

    private static boolean hasAnyDisease(LivingEntity target) {
        return target.m_21023_(ModMobEffects.VIRUS_SMALLPOX.get())
                || target.m_21023_(ModMobEffects.MALICIOUS_FLU.get())
                || target.m_21023_(ModMobEffects.RETROVIRUS.get())
                || target.m_21023_(ModMobEffects.EBOLA.get())
                || target.m_21023_(ModMobEffects.BLACK_DEATH.get());
    }

    /* ===================================================================== */
    /*  Blood Manipulation techniques — green palette                        */
    /* ===================================================================== */

    /** Bai Lian: converge + spawn a row of blood balls in front of the boss. */
    private static void castBaiLian(ServerLevel level, PlagueGodEntity boss, LivingEntity target) {
        boss.getPersistentData().m_128356_(KEY_BAI_LIAN_CD, level.m_46467_() + BAI_LIAN_COOLDOWN);
        boss.getPersistentData().m_128379_(KEY_CONVERGED, true);
        Vec3 forward = boss.m_20252_(1.0F);
        Vec3 up = new Vec3(0, 1, 0);
        // The horizontal side vector comes from forward × up; it degenerates when the boss looks
        // straight up or down.
        Vec3 side = forward.m_82537_(up).m_82541_();
        Vec3 origin = boss.m_20182_().m_82549_(forward.m_82490_(2.0)).m_82520_(0, boss.m_20206_() * 0.6, 0);

        for (int i = 0; i < 8; i++) {
            // Offsets run from -2.1 to +2.1 in steps of 0.6, centring the eight balls on the
            // boss's facing.
            double spread = (i - 3.5) * 0.6;
            Vec3 pos = origin.m_82549_(side.m_82490_(spread));
            EntityType<?> bloodBallType = JujutsucraftModEntities.BLOOD_BALL.get();
            Entity ball = bloodBallType.m_20615_(level);
            if (ball != null) {
                ball.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, boss.m_146908_(), boss.m_146909_());
                ball.m_6593_(Component.m_237113_("瘟疫源"));
                ball.m_20340_(true);
                ball.getPersistentData().m_128379_("rjjk_plague_ball", true);
                // The max-health attribute is raised to 200 and the ball healed to full, only when
                // the ball is a living entity with that attribute.
                if (ball instanceof LivingEntity ballLiving && ballLiving.m_21051_(Attributes.f_22276_) != null) {
                    ballLiving.m_21051_(Attributes.f_22276_).m_22100_(200);
                    ballLiving.m_21153_(ballLiving.m_21233_());
                }
                level.m_7967_(ball);
                spawnGreenParticles(level, pos, 8);
            }
        }
    }

    /**
     * Per-tick advancement of the piercing-blood beam: re-fires the beam each tick
     * until more than 12 ticks have passed.
     */
    private static void advancePiercingBlood(ServerLevel level, PlagueGodEntity boss) {
        int tick = boss.getPersistentData().m_128451_(KEY_PIERCING_TICK) + 1;
        boss.getPersistentData().m_128405_(KEY_PIERCING_TICK, tick);
        // Ticks 1 to 12 fire; on tick 13 the beam ends without firing.
        if (tick > 12) {
            boss.getPersistentData().m_128379_(KEY_PIERCING_ACTIVE, false);
            return;
        }
        firePiercingBeam(level, boss);
    }

    /** Piercing Blood: fires an instantaneous piercing beam of green curse blood. */
    private static void firePiercingBeam(ServerLevel level, PlagueGodEntity boss) {
        Vec3 forward = boss.m_20252_(1.0F).m_82541_();
        Vec3 origin = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.6, 0).m_82549_(forward.m_82490_(1.0));
        float damage = 90.0F;
        // 24 steps of 0.9 reach about 22.6 blocks past the origin; each 1.2-block box overlaps the
        // next, so one target can be hit at several steps in the same tick.
        for (int d = 1; d <= 24; d++) {
            Vec3 p = origin.m_82549_(forward.m_82490_(d * 0.9));
            spawnGreenParticles(level, p, 2);
            for (LivingEntity hit : level.m_6443_(LivingEntity.class,
                    new AABB(p, p).m_82400_(1.2),
                    e -> e != boss && e.m_6084_())) {
                if (isOwnConstruct(hit)) continue;
                if (hit.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
                if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(boss, hit)) continue;
                hit.m_6469_(boss.m_269291_().m_269333_(boss), damage);
            }
        }
    }

    /** Xue Chao: damages and knocks back every hostile in range, marked by a ring of green particles. */
    private static void castXueChao(ServerLevel level, PlagueGodEntity boss) {
        boss.getPersistentData().m_128356_(KEY_XUE_CHAO_CD, level.m_46467_() + XUE_CHAO_COOLDOWN);
        float damage = 120.0F;
        // The box is a cube around the boss's block position, so corners reach farther than the
        // 15-block particle ring.
        for (LivingEntity target : entitiesInRadius(level, boss, 15.0)) {
            if (target == boss) continue;
            if (isOwnConstruct(target)) continue;
            if (target.m_6095_().m_204039_(FRIENDLY_GROUP_TAG)) continue;
            if (JujutsuEntityCompat.isCursedSpiritManipulationFriendly(boss, target)) continue;
            target.m_6469_(boss.m_269291_().m_269333_(boss), damage);
            Vec3 away = target.m_20182_().m_82546_(boss.m_20182_()).m_82541_();
            // The knockback ratio is the vector toward the boss; the unit vector points away from
            // it.
            target.m_147240_(2.0, -away.f_82479_, -away.f_82481_);
        }
        for (int i = 0; i < 24; i++) {
            double a = (i / 24.0) * Math.PI * 2.0;
            Vec3 p = boss.m_20182_().m_82520_(Math.cos(a) * 15.0, boss.m_20206_() * 0.5, Math.sin(a) * 15.0);
            spawnGreenParticles(level, p, 4);
        }
    }

    /* ===================================================================== */
    /*  Helpers                                                               */
    /* ===================================================================== */

    private static List<LivingEntity> entitiesInRadius(ServerLevel level, LivingEntity center, double radius) {
        // This is a cube, not a sphere: "radius" is the half-width from the block corner.
        AABB box = new AABB(center.m_20183_()).m_82400_(radius);
        return level.m_6443_(LivingEntity.class, box,
                e -> e != center && e.m_6084_());
    }

    /** Returns true if the target is a blood ball. */
    private static boolean isOwnConstruct(Entity e) {
        return (Object) e instanceof BloodBallEntity;
    }

    private static void spawnGreenParticles(ServerLevel level, Vec3 pos, int count) {
        level.m_8767_(darkGreenParticle(), pos.f_82479_, pos.f_82480_, pos.f_82481_, count, 0.25, 0.25, 0.25, 0.02);
    }

    /* ===================================================================== */
    /*  Curse burst (green cursed fire)                                       */
    /* ===================================================================== */

    /**
     * Runs the green cursed fire at the given point for a living caster, then resets
     * the caster's {@code skill} value unless it has the cursed technique effect.
     */
    public static void dispatchCurseBurst(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity caster)) return;
        GreenCursedFireProcedure.execute(world, x, y, z, entity);
        if (!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            caster.getPersistentData().m_128347_("skill", 0.0);
        }
    }

    /**
     * Handles wheel selection for the plague technique while the voodoo stone is active:
     * moves to the curse-burst slot from slot 6, or from slot 20 while sneaking. When the
     * technique cannot be changed, selecting from slot 7 stops the running burst.
     * Returns true when the selection was handled here.
     */
    public static boolean handleWheel(Player player,
                                      JujutsucraftModVariables.PlayerVariables vars) {
        if (!(player instanceof ServerPlayer) || vars == null) return false;
        // Only players with the voodoo stone active and the plague technique equipped are handled
        // here; false hands the wheel back to other handlers.
        if (!"voodoo".equals(BossStoneHandler.activeStoneKey(player))) return false;
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != PLAGUE_TECHNIQUE) return false;
        double cur = vars.PlayerSelectCurseTechnique;

        // With the technique locked, only slot 7 (the curse-burst slot) is acted on.
        if (vars.noChangeTechnique) {
            // Technique locked: stop the running burst and reselect the slot.
            if (cur == WHEEL_SLOT_CURSE_BURST) {
                GreenCursedFireProcedure.stop(player);
                return setCurseBurstSlot(player, tech);
            }
            return false;
        }

        boolean sneak = player.m_6144_();
        if (!sneak && cur == 6.0) return setCurseBurstSlot(player, tech);
        if (sneak && cur == 20.0) return setCurseBurstSlot(player, tech);
        return false;
    }

    private static boolean setCurseBurstSlot(Player player, double tech) {
        TechniqueDecideProcedure.execute(player, false, false, CURSE_BURST_COST,
                tech, WHEEL_SLOT_CURSE_BURST,
                Component.m_237115_("jujutsu.technique.rjjk_plague_curse_burst").getString());
        // Always true, so the caller treats the selection as consumed.
        return true;
    }
}
