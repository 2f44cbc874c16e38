/*
 * Fires white energy balls for skill id 1207, either as one shot or as a staggered burst of
 * several shots. execute is called repeatedly with the same caster, and the burst state lives in
 * the caster's persistent data: RELEASE_LEFT_KEY counts shots still owed and RELEASE_TIMER_KEY
 * counts calls since the last shot. fire picks an aim direction, and spawnBall builds the
 * projectile in front of the caster, tags it with the skill id and power, and adds it to the
 * server level. reset clears the skill fields and applies COOLDOWN_TIME once a sequence ends.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public class CondensedImpactProcedure {

    /**
     * The caster's "skill" value must equal this for execute to act, and the same id is written
     * onto every spawned ball.
     */
    public static final double SKILL = 1207.0D;
    /**
     * Duration of the COOLDOWN_TIME effect that reset applies.
     */
    public static final int COOLDOWN_TICKS = 40;
    /**
     * Stored as "cnt6" on each ball; fire always passes this value as the power.
     */
    public static final double CHARGE_MAX = 5D;

    /**
     * Boolean on the caster that requests a multi-shot release the next time a sequence starts.
     */
    public static final String MULTI_KEY = "rjjk_condensed_multi";
    public static final String STRAIGHT_KEY = "rjjk_condensed_straight";
    /**
     * Burst counters on the caster, both stored as doubles: shots still to fire, and calls since
     * the last shot.
     */
    public static final String RELEASE_LEFT_KEY = "rjjk_condensed_release_left";
    public static final String RELEASE_TIMER_KEY = "rjjk_condensed_release_timer";

    /**
     * Shots per burst: one fires at once, and the other four follow at RELEASE_INTERVAL_TICKS
     * spacing.
     */
    public static final double MULTI_COUNT = 5D;
    /**
     * A follow-up shot fires on the call where the timer reaches this value, so with one call per
     * tick the shots are 6 ticks apart.
     */
    public static final int RELEASE_INTERVAL_TICKS = 6;

    private CondensedImpactProcedure() {
    }

    /**
     * Only Ishigori Ryu entities and players pass; any other entity that reaches execute with this
     * skill id has the id cleared instead.
     */
    public static boolean isGenuineIshigoriCaster(Entity caster) {
        return caster instanceof IshigoriRyuEntity || caster instanceof Player;
    }

    /**
     * Returns early unless the skill id matches and the caster lacks the COOLDOWN_TIME effect.
     * With no burst in progress it starts one; otherwise it advances the burst timer.
     */
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity == null || world == null) return;
        CompoundTag tag = entity.getPersistentData();
        if (tag.m_128459_("skill") != SKILL) return;
        if (!isGenuineIshigoriCaster(entity)) {
            tag.m_128347_("skill", 0);
            return;
        }
        if (entity instanceof LivingEntity living && living.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())) return;

        // Zero or less means no burst is running, which includes casters whose tag has never held
        // the key.
        double remaining = tag.m_128459_(RELEASE_LEFT_KEY);
        if (remaining <= 0) {
            // Sneaking players or a queued multi flag start a staggered release of several shots
            boolean multiRelease = (entity instanceof Player player && player.m_6047_()) || tag.m_128471_(MULTI_KEY);
            // Cleared before branching, so a queued request is consumed by this start whether it
            // turns out single or multi.
            tag.m_128379_(MULTI_KEY, false);
            if (!multiRelease) {
                // A single shot ends at once: reset clears skill and starts the cooldown.
                fire(world, entity);
                reset(entity);
                return;
            }
            tag.m_128347_(RELEASE_LEFT_KEY, MULTI_COUNT);
            tag.m_128347_(RELEASE_TIMER_KEY, 0D);
            fire(world, entity);
            // After the opening shot the counter drops from 5 to 4, so four more shots follow on
            // later calls.
            remaining = MULTI_COUNT - 1D;
            tag.m_128347_(RELEASE_LEFT_KEY, remaining);
            // Holds only when MULTI_COUNT is 1 or less. With 5, skill stays set, so later calls
            // get past the skill check and reach the timer branch.
            if (remaining <= 0D) reset(entity);
            return;
        }

        // Trace: later calls raise the timer to 1, 2 … 6. At 6 a shot fires and the timer returns
        // to 0, so the follow-ups fire on the 6th, 12th, 18th and 24th call.
        double timer = tag.m_128459_(RELEASE_TIMER_KEY) + 1D;
        tag.m_128347_(RELEASE_TIMER_KEY, timer);
        if (timer >= RELEASE_INTERVAL_TICKS) {
            fire(world, entity);
            tag.m_128347_(RELEASE_TIMER_KEY, 0D);
            // The counter is read again from the tag. At 0 the burst ends through reset, which
            // clears skill so that later calls stop at the skill check.
            double left = tag.m_128459_(RELEASE_LEFT_KEY) - 1D;
            tag.m_128347_(RELEASE_LEFT_KEY, left);
            if (left <= 0D) reset(entity);
        }
    }

    /**
     * Spawns only on a ServerLevel; on any other level nothing spawns, but execute still advances
     * its counters.
     */
    private static void fire(LevelAccessor world, Entity caster) {
        if (!(world instanceof ServerLevel serverLevel)) return;
        double size = 4D;
        double power = CHARGE_MAX;
        Vec3 dir = aimDirection(caster);
        spawnBall(serverLevel, caster, dir, size, power);
    }

    /**
     * Creates the entity at the muzzle's block position without adding it, turns it to the
     * caster's yaw and pitch, and hands it to SetRangedAmmoProcedure. It then sets size, health
     * and persistent data, and only after that adds it to the level.
     */
    private static void spawnBall(ServerLevel serverLevel, Entity caster, Vec3 dir, double size, double power) {
        Vec3 muzzle = muzzlePos(caster);
        EntityType<?> type = JujutsucraftModEntities.ENERGY_BALL_WHITE.get();
        Entity ball = type.m_262451_(serverLevel, null, null, BlockPos.m_274561_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_), MobSpawnType.MOB_SUMMONED, false, false);
        // Creation can return null; no ball appears, but the caller still counts the shot.
        if (ball == null) return;

        ball.m_146922_(caster.m_146908_());
        ball.m_146926_(caster.m_146909_());
        ball.m_146867_();
        // Living balls also get the caster's yaw copied into four more rotation fields.
        if (ball instanceof LivingEntity rotated) {
            rotated.f_20885_ = caster.m_146908_();
            rotated.f_20883_ = caster.m_146908_();
            rotated.f_20886_ = caster.m_146908_();
            rotated.f_20884_ = caster.m_146908_();
        }
        SetRangedAmmoProcedure.execute(caster, ball);

        if (ball instanceof Mob mob) mob.m_21557_(true);
        // The size attribute takes the size argument (4 from fire); max health and current health
        // are both set to 100.
        if (ball instanceof LivingEntity sized) {
            var sizeAttr = sized.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) sizeAttr.m_22100_(size);
            var maxHp = sized.m_21051_(Attributes.f_22276_);
            if (maxHp != null) maxHp.m_22100_(100D);
            sized.m_21153_(100F);
        }

        CompoundTag ballData = ball.getPersistentData();
        ballData.m_128347_("skill", SKILL);
        ballData.m_128379_(STRAIGHT_KEY, true);
        // cnt6 holds the power (5) and cnt3 is set to 1, while STRAIGHT_KEY above marks the ball.
        ballData.m_128347_("cnt6", power);
        ballData.m_128347_("cnt3", 1D);
        // The same vector, the unit direction times 3.75, is stored as x/y/z_power and also set as
        // the ball's motion. For example, aiming straight along +z gives z_power 3.75 and 0 for
        // the other two.
        ballData.m_128347_("x_power", dir.f_82479_ * 3.75D);
        ballData.m_128347_("y_power", dir.f_82480_ * 3.75D);
        ballData.m_128347_("z_power", dir.f_82481_ * 3.75D);
        ball.m_20256_(dir.m_82490_(3.75D));
        serverLevel.m_7967_(ball);
    }

    /**
     * Zeroes cnt1, cnt3 and skill on the caster. If the caster is living and passes the level flag
     * check, it also gets COOLDOWN_TIME for COOLDOWN_TICKS at amplifier 0.
     */
    private static void reset(Entity caster) {
        CompoundTag tag = caster.getPersistentData();
        tag.m_128347_("cnt1", 0);
        tag.m_128347_("cnt3", 0);
        tag.m_128347_("skill", 0);
        if (caster instanceof LivingEntity living && !living.m_9236_().f_46443_)
            living.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
    }

    /**
     * Returns a point reach blocks out along the caster's yaw and pitch, where reach is 1 plus the
     * m_20205_ value, starting 1.1 times m_20206_ above the caster's position. The 90-degree
     * offset makes yaw 0 give cos 0 and sin 1, so the point lies along +z; positive pitch lowers
     * it.
     */
    private static Vec3 muzzlePos(Entity caster) {
        double yaw = Math.toRadians(caster.m_146908_() + 90F);
        double pitch = Math.toRadians(caster.m_146909_());
        double reach = 1.0F + caster.m_20205_();
        double x = caster.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * reach;
        double y = caster.m_20186_() + caster.m_20206_() * 1.1D + Math.sin(pitch) * (-1D) * reach;
        double z = caster.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * reach;
        return new Vec3(x, y, z);
    }

    /**
     * A mob with a target aims from its m_146892_ point toward the target's mid-height. Otherwise
     * the caster's look vector is used, and (0,0,1) if that vector fails the 1e-4 size test.
     * Near-zero vectors are never normalized.
     */
    private static Vec3 aimDirection(Entity caster) {
        if (caster instanceof Mob mob && mob.m_5448_() != null) {
            LivingEntity t = mob.m_5448_();
            Vec3 from = caster.m_146892_();
            Vec3 to = new Vec3(t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.5D, t.m_20189_());
            Vec3 d = to.m_82546_(from);
            if (d.m_82556_() > 1.0E-4D) return d.m_82541_();
        }
        Vec3 look = caster.m_20154_();
        return look.m_82556_() > 1.0E-4D ? look.m_82541_() : new Vec3(0D, 0D, 1D);
    }
}
