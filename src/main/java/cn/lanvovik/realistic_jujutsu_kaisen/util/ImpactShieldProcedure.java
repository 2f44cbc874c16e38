/*
 * Surrounds an Ishigori caster with white energy balls that orbit at a fixed radius and strike
 * nearby enemies, for skill id 1208. execute validates the caster, then calls activate to spawn
 * balls up to the orbit cap, plays a cast sound, clears the skill and starts a cooldown. Each ball
 * keeps its owner's UUID string, angle, lifetime and enhanced flag in its persistent data.
 * tickShieldBall, run per ball, reads these values to move the ball around its owner, draw a trail
 * and attack. It discards the ball when the owner is gone or the lifetime runs out.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;

import java.util.List;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorColorProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class ImpactShieldProcedure {

    public static final double SKILL = 1208.0D;
    public static final int COOLDOWN_TICKS = 40;
    public static final String SHIELD_COOLDOWN_KEY = "rjjk_ryu_shield_cd";
    /**
     * Written as an int under SHIELD_COOLDOWN_KEY, and only for base Ryu casters; this class only
     * ever writes it.
     */
    public static final int SHIELD_COOLDOWN_TICKS = 200;

    /**
     * Balls spawned per cast, and the cap on balls already orbiting one caster, for normal and
     * enhanced casts.
     */
    public static final int BALL_COUNT = 5;
    public static final int MAX_ORBIT = 10;
    public static final double ORBIT_RADIUS = 4.0D;
    /**
     * Radians added per tick call, so a full orbit takes 2π/0.18, about 35 calls.
     */
    public static final double ORBIT_SPEED = 0.18D;
    /**
     * Half-size of the box, centered on the ball's block position, that is searched for targets.
     */
    public static final double HIT_RANGE = 1.6D;
    public static final double BLOCK_RADIUS = 1.0D;
    public static final String SHIELD_OWNER_KEY = "rjjk_shield_owner";
    public static final String SHIELD_ANGLE_KEY = "rjjk_shield_angle";
    public static final String SHIELD_LIFE_KEY = "rjjk_shield_life";
    /**
     * A ball is discarded on its 601st tick call, when life first exceeds this value.
     */
    public static final int LIFETIME_TICKS = 600;

    public static final int ENHANCED_BALL_COUNT = 15;
    public static final int ENHANCED_MAX_ORBIT = 15;
    public static final String SHIELD_ENHANCED_KEY = "rjjk_shield_enhanced";
    /**
     * The sound is looked up in the Forge sound registry, and the particle id is passed to
     * ParticleGeneratorColorProcedure for trails.
     */
    public static final String CAST_SOUND = "block.beacon.activate";
    public static final String TRAIL_PARTICLE = "jujutsucraft:particle_curse_power_blue";

    private ImpactShieldProcedure() {
    }

    /**
     * The skill id must match, and a caster that fails isGenuineIshigoriCaster has the id cleared.
     * Spawning, sound, the skill reset and the cooldown all happen only on a ServerLevel; on any
     * other level the skill value stays set.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity caster, boolean enhanced) {
        if (caster == null || world == null) {
            return;
        }

        var tag = caster.getPersistentData();
        if (tag.m_128459_("skill") != SKILL) {
            return;
        }

        if (!CondensedImpactProcedure.isGenuineIshigoriCaster(caster)) {
            tag.m_128347_("skill", 0);
            return;
        }

        if (world instanceof ServerLevel serverLevel) {
            activate(serverLevel, caster, enhanced);
            // If the sound is not registered, the sound is skipped and the rest still runs.
            var sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(CAST_SOUND));
            if (sound != null) {
                serverLevel.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), sound, SoundSource.NEUTRAL, 2F, 1F);
            }

            tag.m_128347_("skill", 0);
            // Base Ryu tracks its own shield cooldown; other casters get the shared cooldown effect
            boolean baseRyu = caster instanceof IshigoriRyuEntity && !(caster instanceof StrongestOutputRyuEntity);
            if (baseRyu) {
                tag.m_128405_(SHIELD_COOLDOWN_KEY, SHIELD_COOLDOWN_TICKS);
            } else if (caster instanceof LivingEntity living && !living.m_9236_().f_46443_) {
                living.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
            }
        }
    }

    private static void activate(ServerLevel serverLevel, Entity caster, boolean enhanced) {
        int maxOrbit = enhanced ? ENHANCED_MAX_ORBIT : MAX_ORBIT;
        int ballCount = enhanced ? ENHANCED_BALL_COUNT : BALL_COUNT;
        int existing = countOrbiting(serverLevel, caster);
        // Spawns only up to the cap. For example, a normal cast with 7 balls orbiting gives min(5,
        // 10-7) = 3, and at or above the cap nothing spawns. Enhanced and normal balls count the
        // same.
        int toSpawn = Math.min(ballCount, Math.max(0, maxOrbit - existing));
        for (int i = 0; i < toSpawn; i++) {
            spawnOrbitingBall(serverLevel, caster, i, toSpawn, enhanced);
        }
    }

    /**
     * Counts living entities within 48 blocks of the caster's block position whose
     * SHIELD_OWNER_KEY equals the caster's UUID string; balls farther away are not counted.
     */
    private static int countOrbiting(Level level, Entity caster) {
        String uid = caster.m_20149_();
        AABB area = new AABB(caster.m_20183_()).m_82400_(48D);
        List<LivingEntity> balls = level.m_6443_(LivingEntity.class, area,
                e -> e != null && uid.equals(e.getPersistentData().m_128461_(SHIELD_OWNER_KEY)));
        return balls.size();
    }

    private static void spawnOrbitingBall(ServerLevel serverLevel, Entity caster, int idx, int total, boolean enhanced) {
        EntityType<?> type = JujutsucraftModEntities.ENERGY_BALL_WHITE.get();
        Vec3 center = caster.m_20182_().m_82520_(0D, caster.m_20206_() * 0.5D, 0D);
        // New balls are spread evenly. With total 3 the angles are 0, 2π/3 and 4π/3, each at
        // ORBIT_RADIUS around the caster's mid-height.
        double angle = idx * Math.PI * 2D / total;
        Vec3 pos = center.m_82520_(Math.cos(angle) * ORBIT_RADIUS, 0D, Math.sin(angle) * ORBIT_RADIUS);
        Entity ball = type.m_262451_(serverLevel, null, null, BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), MobSpawnType.MOB_SUMMONED, false, false);
        if (ball == null) {
            return;
        }

        if (ball instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }

        ball.f_19794_ = true;
        ball.m_20242_(true);

        // Max health and current health are both set to 1000.
        if (ball instanceof LivingEntity living) {
            var maxHp = living.m_21051_(Attributes.f_22276_);
            if (maxHp != null) {
                maxHp.m_22100_(1000D);
            }
            living.m_21153_(1000F);
        }

        SetRangedAmmoProcedure.execute(caster, ball);
        var tag = ball.getPersistentData();
        // The owner is stored as a UUID string. The enhanced key is written only when true, so a
        // missing key means a normal ball.
        tag.m_128359_(SHIELD_OWNER_KEY, caster.m_20149_());
        tag.m_128347_(SHIELD_ANGLE_KEY, angle);
        if (enhanced) {
            tag.m_128347_(SHIELD_ENHANCED_KEY, 1D);
        }
        ball.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, (float) Math.toDegrees(angle), 0F);
        serverLevel.m_7967_(ball);
    }

    /**
     * Runs once per ball. The owner and lifetime checks come before any movement, so a ball that
     * is discarded is neither moved nor allowed to attack.
     */
    public static void tickShieldBall(LevelAccessor world, Entity ball) {
        if (ball == null || world == null) {
            return;
        }

        var tag = ball.getPersistentData();
        String ownerUid = tag.m_128461_(SHIELD_OWNER_KEY);
        // A ball with an empty owner string is discarded, including any that spawnOrbitingBall
        // never set up.
        if (ownerUid.isEmpty()) {
            ball.m_146870_();
            return;
        }

        Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUid);
        // The ball is discarded if the owner cannot be found, is not living, fails the m_6084_
        // check or is on a different level.
        if (!(owner instanceof LivingEntity) || !owner.m_6084_() || owner.m_9236_() != ball.m_9236_()) {
            ball.m_146870_();
            return;
        }

        if (ball.m_20280_(owner) > 1024D) {
            ball.m_146870_();
            return;
        }

        double life = tag.m_128459_(SHIELD_LIFE_KEY) + 1D;
        tag.m_128347_(SHIELD_LIFE_KEY, life);
        if (life > LIFETIME_TICKS) {
            ball.m_146870_();
            return;
        }

        // The angle keeps growing without wrapping, which cos and sin handle. The position is
        // rebuilt from the owner's current mid-height each call, so the balls follow a moving
        // owner.
        double angle = tag.m_128459_(SHIELD_ANGLE_KEY) + ORBIT_SPEED;
        tag.m_128347_(SHIELD_ANGLE_KEY, angle);
        Vec3 center = owner.m_20182_().m_82520_(0D, owner.m_20206_() * 0.5D, 0D);
        Vec3 pos = center.m_82520_(Math.cos(angle) * ORBIT_RADIUS, 0D, Math.sin(angle) * ORBIT_RADIUS);
        ball.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, (float) Math.toDegrees(angle), 0F);

        if (world instanceof ServerLevel serverLevel) {
            // These values form the orbit's tangent scaled by the radius. The trail runs from the
            // ball back along it, behind its direction of travel.
            double tangentX = -Math.sin(angle) * ORBIT_RADIUS;
            double tangentZ = Math.cos(angle) * ORBIT_RADIUS;
            ParticleGeneratorColorProcedure.execute(serverLevel, 1D, 5D, 5D, 0.025D,
                    pos.f_82479_, pos.f_82479_ - tangentX, pos.f_82480_, pos.f_82480_,
                    pos.f_82481_, pos.f_82481_ - tangentZ, TRAIL_PARTICLE);

            // Read before the hit check, because a normal ball is discarded on a hit while an
            // enhanced one keeps orbiting and can hit again on later calls.
            boolean enhanced = tag.m_128459_(SHIELD_ENHANCED_KEY) > 0D;
            // On a hit, Damage 15, Range 3.4 and knockback 0.5 are written onto the ball's own tag
            // before RangeAttackProcedure runs from the ball's position.
            if (hitEnemy(serverLevel, ball, owner)) {
                tag.m_128347_("Damage", 15D);
                tag.m_128347_("Range", 3.4D);
                tag.m_128347_("knockback", 0.5D);
                RangeAttackProcedure.execute(serverLevel, pos.f_82479_, pos.f_82480_, pos.f_82481_, ball);
                if (!enhanced) {
                    ball.m_146870_();
                }
            }
        }
    }

    /**
     * Scans living entities in a box of HIT_RANGE around the ball's block position. It skips the
     * owner and any entity JujutsuEntityCompat reports as friendly to the owner. It returns true
     * at the first target that LogicAttackProcedure accepts, so one accepted target is enough to
     * trigger the attack.
     */
    private static boolean hitEnemy(ServerLevel serverLevel, Entity ball, Entity owner) {
        AABB box = new AABB(ball.m_20183_()).m_82400_(HIT_RANGE);
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, box, e -> e != null && e.m_6084_());
        for (LivingEntity t : targets) {
            if (t == owner) {
                continue;
            }

            if (owner instanceof LivingEntity livingOwner && JujutsuEntityCompat.isCursedSpiritManipulationFriendly(livingOwner, t)) {
                continue;
            }

            if (LogicAttackProcedure.execute(serverLevel, ball, t)) {
                return true;
            }
        }

        return false;
    }
}
