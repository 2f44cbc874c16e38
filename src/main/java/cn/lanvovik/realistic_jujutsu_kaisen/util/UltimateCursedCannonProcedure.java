/*
 * Drives a charged projectile skill through persistent-data tags. execute checks the caster's
 * skill value and cooldown, grows a charge counter while a player holds PRESS_Z, and hands a stage
 * from 0 to 4 to fireAndReset. fire spends curse energy, builds the cannon entity at the muzzle,
 * and stores its stage-scaled Damage, Range, per-tick step and launch point on the cannon's own
 * tag. tickCannon reads those tags back to move the cannon and decide when explode runs; explode
 * rescales Damage and Range from the stored stage, calls RangeAttackProcedure and ends with
 * m_146870_ on the cannon.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorColorProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side logic for the Ultimate Cursed Cannon skill (终极咒炮): charging, firing,
 * and the flight tick of the spawned cannon entity.
 */
public class UltimateCursedCannonProcedure {
    /**
     * The caster's persistent "skill" double must equal this for execute to act; fireAndReset sets
     * it back to 0.
     */
    public static final double SKILL = 1209;

    /**
     * Duration of the COOLDOWN_TIME effect applied after each shot; while a living caster has that
     * effect, execute returns at once.
     */
    public static final int COOLDOWN_TICKS = 400;

    //Key names
    public static final String WHITE_KEY = "rjjk_ultimate_cannon_white";
    public static final String SPAWN_X_KEY = "rjjk_cannon_spawn_x";
    public static final String SPAWN_Y_KEY = "rjjk_cannon_spawn_y";
    public static final String SPAWN_Z_KEY = "rjjk_cannon_spawn_z";

    //Values
    public static final double SIZE_MULTIPLIER = 10;
    /**
     * The size attribute is BASE_SIZE × SIZE_MULTIPLIER × the stage size factor: 4 × 10 × 2.0 = 80
     * at stage 4, and 40 at stages 0 and 1.
     */
    public static final double BASE_SIZE = 4;
    /**
     * Measured in a straight line from the launch point. Counting only tickCannon's steps of
     * FLIGHT_SPEED, a shot needs 34 calls to get there (33 × 3 = 99 falls short, 34 × 3 = 102).
     */
    public static final double EXPLODE_DISTANCE = 100;
    /**
     * Inflates the 1×1×1 box of the cannon's block position by 5 on every side, giving an 11-wide
     * cube to search for targets.
     */
    public static final double HIT_RANGE = 5;
    public static final String TRAIL_PARTICLE = "jujutsucraft:particle_curse_power_white";
    public static final String DISPLAY_NAME = "终极咒炮";
    public static final double FLIGHT_SPEED = 3.0;
    /**
     * The cannon's Damage and Range are these bases times the stage factors; for example, stage 2
     * gives 80 × 1.2 = 96 damage and 36 × 1.2 = 43.2 range.
     */
    public static final double BASE_DAMAGE = 80.0;
    public static final double EXPLOSION_RANGE = 36.0;
    /**
     * Subtracted from a player's PlayerCursePower on each shot, floored at 0; casters that are not
     * players pay nothing.
     */
    public static final double CURSE_ENERGY_COST = 1000.0;

    //Hold-to-charge path.
    public static final String PRESS_Z_KEY = "PRESS_Z";
    public static final String CHARGE_KEY = "rjjk_cannon_charge";
    public static final String STAGE_KEY = "rjjk_cannon_stage";
    /**
     * Charge divided by 20 gives the stage, so stages 1 to 4 are reached at charges of 20, 40, 60
     * and 80. A charge of 80 equals FULL_CHARGE_TICKS and fires without waiting for release.
     */
    public static final int CHARGE_TICKS_PER_STAGE = 20;
    public static final int FULL_CHARGE_TICKS = CHARGE_TICKS_PER_STAGE * 4;
    /**
     * Indexed by newStage - 1, so the four words line up with stages 1 to 4; stage 0 has no chant.
     */
    public static final String[] STAGE_WORDS = {"凝硕", "束流", "崩墟", "炮殛"};

    /**
     * Five entries for stages 0 to 4. Every stage is clamped against this array's length and then
     * also used to index the range and size arrays, so all three must stay the same length.
     */
    public static final double[] STAGE_DAMAGE_MULT = {1.0d, 1.1d, 1.2d, 1.4d, 1.7d};
    public static final double[] STAGE_RANGE_MULT = {1.0d, 1.0d, 1.2d, 1.5d, 2.0d};
    public static final double[] STAGE_SIZE_MULT = {1.0d, 1.0d, 1.25d, 1.6d, 2.0d};

    private UltimateCursedCannonProcedure() {

    }

    public static void execute(LevelAccessor world, double x, double y, double z, Entity caster) {
        if (caster == null || world == null) {
            return;
        }
        CompoundTag data = caster.getPersistentData();
        if (data.m_128459_("skill") != SKILL) {
            return;
        }
        if (caster instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) {
            return;
        }
        if (world instanceof ServerLevel serverLevel) {

            // Only players can charge; PRESS_Z is read from the player's persistent tag, which is
            // the same tag as data.
            boolean pressZ = caster instanceof Player player && player.getPersistentData().m_128471_(PRESS_Z_KEY);
            if (pressZ) {
                // Holding Z: advance the charge and announce each newly reached stage.
                int charge = data.m_128451_(CHARGE_KEY) + 1;
                data.m_128405_(CHARGE_KEY, charge);
                int newStage = chargeStage(charge);
                // Announces only when the stage rises, so each chant is shown once per charge;
                // stage 0 (charge below 20) is never announced.
                if (newStage > data.m_128451_(STAGE_KEY) && newStage > 0) {
                    data.m_128405_(STAGE_KEY, newStage);
                    announceChant(caster, STAGE_WORDS[newStage - 1]);
                }
                // A charge of 80 fires at once at stage 4 with the top multipliers, and the return
                // skips the release path for this call.
                if (charge >= FULL_CHARGE_TICKS) {
                    fireAndReset(serverLevel, caster, STAGE_DAMAGE_MULT.length - 1);
                }
                return;
            }
            // Released, or a non-player caster: fire at the charged stage; non-players
            // always fire at the top stage.
            int stage = caster instanceof Player
                    ? chargeStage(data.m_128451_(CHARGE_KEY))
                    : (STAGE_DAMAGE_MULT.length - 1);
            // A player releasing at a charge of 45 fires at stage 2 (45 / 20), and a release
            // before 20 fires at stage 0. A caster that never held Z has a charge of 0 and also
            // fires at stage 0.
            fireAndReset(serverLevel, caster, stage);
        }
    }

    /**
     * fire runs first, while the caster's state is untouched, and then the counters are cleared.
     * Removing CHARGE_KEY and STAGE_KEY makes later reads return 0, so the next charge starts
     * fresh, and the cooldown blocks execute until it ends.
     */
    private static void fireAndReset(ServerLevel serverLevel, Entity caster, int stage) {
        fire(serverLevel, caster, stage);
        CompoundTag data = caster.getPersistentData();
        data.m_128347_("cnt1", 0);
        data.m_128347_("cnt3", 0);
        data.m_128347_("skill", 0);
        data.m_128473_(CHARGE_KEY);
        data.m_128473_(STAGE_KEY);
        // The cooldown goes only to living casters on a level whose f_46443_ flag is clear.
        if (caster instanceof LivingEntity living && !living.m_9236_().f_46443_) {
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
        }
    }

    /**
     * The cannon is built with m_262451_ and only added to the level by m_7967_ at the end, so
     * every tag and attribute is set before it enters the world.
     */
    private static void fire(ServerLevel serverLevel, Entity caster, int stage) {
        Vec3 dir = aimDirection(caster);
        Vec3 muzzle = muzzlePos(caster);
        consumeCurseEnergy(caster);

        EntityType<?> type = (EntityType<?>) JujutsucraftModEntities.ENERGY_BALL_WHITE.get();
        Entity cannon = type.m_262451_(serverLevel, null, null, BlockPos.m_274561_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_),
                MobSpawnType.MOB_SUMMONED, false, false);
        if (cannon == null) {
            return;
        }

        // Copies the caster's yaw and pitch; a living cannon also gets four further float fields
        // set to the caster's yaw.
        cannon.m_146922_(caster.m_146908_());
        cannon.m_146926_(caster.m_146909_());
        cannon.m_146867_();
        if (cannon instanceof LivingEntity cannonLiving) {
            cannonLiving.f_20885_ = caster.m_146908_();
            cannonLiving.f_20883_ = caster.m_146908_();
            cannonLiving.f_20886_ = caster.m_146908_();
            cannonLiving.f_20884_ = caster.m_146908_();
        }

        SetRangedAmmoProcedure.execute(caster, cannon);

        // Clamped again because fire accepts any int; for example, -3 becomes 0 and 9 becomes 4.
        int clamped = Math.min(Math.max(stage, 0), STAGE_DAMAGE_MULT.length - 1);
        if (cannon instanceof LivingEntity livingCannon) {
            AttributeInstance size = livingCannon.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (size != null) {
                size.m_22100_(Math.max(BASE_SIZE * SIZE_MULTIPLIER * STAGE_SIZE_MULT[clamped], 0.25));
            }
            AttributeInstance maxHealth = livingCannon.m_21051_(Attributes.f_22276_);
            if (maxHealth != null) {
                // Max health is 600 at every stage, and current health is then set to the same
                // value.
                maxHealth.m_22100_(600);
            }
            livingCannon.m_21153_(600.0F);
        }

        if (cannon instanceof Mob mob) {
            mob.m_21557_(true);
        }
        CompoundTag cannonData = cannon.getPersistentData();
        cannonData.m_128347_(WHITE_KEY, 1);

        cannon.m_6593_(Component.m_237113_(DISPLAY_NAME));
        cannon.m_20340_(false);

        // explode recomputes these two values from STAGE_KEY, so changing the multipliers affects
        // both the spawned values and the blast.
        cannonData.m_128347_("Damage", BASE_DAMAGE * STAGE_DAMAGE_MULT[clamped]);
        cannonData.m_128347_("Range", EXPLOSION_RANGE * STAGE_RANGE_MULT[clamped]);
        cannonData.m_128347_("knockback", 2.0d);
        cannonData.m_128405_(STAGE_KEY, clamped);

        // The per-tick step is the unit direction × 3, and tickCannon adds it to the position; the
        // same vector is also set as the entity's motion.
        cannonData.m_128347_("x_power", dir.f_82479_ * FLIGHT_SPEED);
        cannonData.m_128347_("y_power", dir.f_82480_ * FLIGHT_SPEED);
        cannonData.m_128347_("z_power", dir.f_82481_ * FLIGHT_SPEED);
        cannon.m_20256_(dir.m_82490_(FLIGHT_SPEED));

        // Launch origin; tickCannon measures the distance travelled from here.
        cannonData.m_128347_(SPAWN_X_KEY, muzzle.f_82479_);
        cannonData.m_128347_(SPAWN_Y_KEY, muzzle.f_82480_);
        cannonData.m_128347_(SPAWN_Z_KEY, muzzle.f_82481_);

        cannon.m_20242_(true);

        serverLevel.m_7967_(cannon);
    }

    /**
     * Each call moves the cannon by its stored step, emits trail particles, and then checks range
     * before hits. Both branches end in explode, which calls m_146870_ on the cannon, and the
     * m_213877_ guard returns early before any of this work.
     */
    public static void tickCannon(LevelAccessor world, Entity cannon) {
        if (cannon == null || world == null) {
            return;
        }
        if (cannon.m_213877_()) {
            return;
        }
        CompoundTag cannonData = cannon.getPersistentData();

        if (world instanceof ServerLevel serverLevel) {

            // Advance by the stored per-tick velocity.
            double px = cannonData.m_128459_("x_power");
            double py = cannonData.m_128459_("y_power");
            double pz = cannonData.m_128459_("z_power");
            cannon.m_6027_(cannon.m_20185_() + px, cannon.m_20186_() + py, cannon.m_20189_() + pz);

            // Trail particles.
            ParticleGeneratorColorProcedure.execute(serverLevel, 1.0d,
                    5.0d, 5.0d, 0.025d,
                    cannon.m_20185_(), cannon.m_20185_(), cannon.m_20186_(), cannon.m_20186_(), cannon.m_20189_(), cannon.m_20189_(),
                    TRAIL_PARTICLE);

            // Explode past the maximum range or on hitting a target.
            double sx = cannonData.m_128459_(SPAWN_X_KEY);
            double sy = cannonData.m_128459_(SPAWN_Y_KEY);
            double sz = cannonData.m_128459_(SPAWN_Z_KEY);
            double dx = cannon.m_20185_() - sx;
            double dy = cannon.m_20186_() - sy;
            double dz = cannon.m_20189_() - sz;
            // Euclidean distance from the launch point: a shot along +x is at 99 after 33 steps of
            // 3 and at 102 after 34, where it explodes.
            double traveled = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (traveled >= EXPLODE_DISTANCE) {
                explode(serverLevel, cannon);
                return;
            }

            // Only reached while the cannon is inside the 100-block limit.
            if (hitEnemy(serverLevel, cannon)) {
                explode(serverLevel, cannon);
            }
        }
    }

    /**
     * Integer division, then a clamp to 0–4: a charge of 19 gives 0, 59 gives 2 and 200 gives 4.
     * Negative charges truncate toward zero and give 0.
     */
    private static int chargeStage(int charge) {
        return Math.min(Math.max(charge / CHARGE_TICKS_PER_STAGE, 0), STAGE_DAMAGE_MULT.length - 1);
    }

    /**
     * Nothing is sent from a level with f_46443_ set. A player caster gets m_5661_(msg, true); for
     * other casters the message is broadcast to every player on the server.
     */
    private static void announceChant(Entity caster, String word) {
        if (caster == null || caster.m_9236_().f_46443_) {
            return;
        }
        MutableComponent msg = Component.m_237113_("§d【终极咒炮】 §f" + word);
        if (caster instanceof Player player) {
            player.m_5661_(msg, true);
        } else if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            // Non-player casters: broadcast to all players.
            serverLevel.m_7654_().m_6846_().m_240416_(msg, false);
        }
    }

    /**
     * The owner comes from the cannon's OWNER_UUID string. If it resolves to nothing, the owner
     * skip matches no target and the friendliness check is skipped, so every living target in the
     * box is a candidate. The method returns true at the first target for which
     * LogicAttackProcedure returns true, in the list order from m_6443_.
     */
    private static boolean hitEnemy(ServerLevel serverLevel, Entity cannon) {
        Entity owner = GetEntityFromUUIDProcedure.execute(serverLevel,
                cannon.getPersistentData().m_128461_("OWNER_UUID"));
        AABB box = new AABB(cannon.m_20183_()).m_82400_(HIT_RANGE);
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, box,
                e -> e != null && e.m_6084_());
        for (LivingEntity target : targets) {
            if (target == owner) {
                continue;
            }
            // Skip targets that are friendly to the owner through cursed spirit manipulation.
            if (owner instanceof LivingEntity ownerLiving
                    && JujutsuEntityCompat.isCursedSpiritManipulationFriendly(ownerLiving, target)) {
                continue;
            }
            if (LogicAttackProcedure.execute(serverLevel, cannon, target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spawns one particle of each type with zero spread and speed. Damage and Range are then
     * rewritten from the clamped stored stage before the cannon is passed to RangeAttackProcedure,
     * and m_146870_ is called last.
     */
    private static void explode(ServerLevel serverLevel, Entity cannon) {
        double x = cannon.m_20185_();
        double y = cannon.m_20186_();
        double z = cannon.m_20189_();
        serverLevel.m_8767_(ParticleTypes.f_123812_, x, y, z, 1, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123813_, x, y, z, 1, 0, 0, 0, 0);

        CompoundTag cannonData = cannon.getPersistentData();
        int stage = Math.min(Math.max(cannonData.m_128451_(STAGE_KEY), 0), STAGE_DAMAGE_MULT.length - 1);
        cannonData.m_128347_("Damage", BASE_DAMAGE * STAGE_DAMAGE_MULT[stage]);
        cannonData.m_128347_("Range", EXPLOSION_RANGE * STAGE_RANGE_MULT[stage]);
        // Area damage at the explosion point.
        RangeAttackProcedure.execute(serverLevel, x, y, z, cannon);
        cannon.m_146870_();
    }

    /**
     * A mob with a target aims from m_146892_ to the target's y plus half of m_20206_. Otherwise
     * the caster's m_20154_ vector is used, and if that fails too the result is +z. Vectors with
     * squared length of 0.0001 or less are rejected so that a near-zero vector is never
     * normalized.
     */
    private static Vec3 aimDirection(Entity caster) {
        if (caster instanceof Mob mob && mob.m_5448_() != null) {
            Entity target = mob.m_5448_();
            Vec3 from = caster.m_146892_();
            Vec3 to = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5d, target.m_20189_());
            Vec3 delta = to.m_82546_(from);
            if (delta.m_82556_() > 1.0E-4d) {
                return delta.m_82541_();
            }
        }
        Vec3 look = caster.m_20154_();
        if (look.m_82556_() > 1.0E-4d) {
            return look.m_82541_();
        }
        return new Vec3(0, 0, 1);
    }

    /**
     * The muzzle sits 1 + m_20205_ out along yaw + 90° and the pitch, and 1.1 × m_20206_ up. For
     * example, with yaw 0, pitch 0 and width 0.6, the reach is 1.6; cos 90° = 0 leaves x
     * unchanged, z grows by 1.6, and only the height term raises y.
     */
    private static Vec3 muzzlePos(Entity caster) {
        double yaw = Math.toRadians(caster.m_146908_() + 90.0F);
        double pitch = Math.toRadians(caster.m_146909_());
        double reach = 1.0F + caster.m_20205_();
        double x = caster.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * reach;
        double y = caster.m_20186_() + caster.m_20206_() * 1.1d + Math.sin(pitch) * -1.0d * reach;
        double z = caster.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * reach;
        return new Vec3(x, y, z);
    }

    /**
     * The cost is applied through the capability's ifPresent, so a player without it loses
     * nothing. The value is floored at 0 before syncing; for example, 700 − 1000 gives 0.
     */
    private static void consumeCurseEnergy(Entity caster) {
        if (!(caster instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(variables -> {
                    variables.PlayerCursePower = Math.max(variables.PlayerCursePower - CURSE_ENERGY_COST, 0.0d);
                    variables.syncPlayerVariables(player);
                });
    }
}
