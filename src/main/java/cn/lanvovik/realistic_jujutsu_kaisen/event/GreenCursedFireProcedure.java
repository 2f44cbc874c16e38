/*
 * Runs one tick of a channeled green beam per call, keeping progress in an int counter in the
 * caster's persistent data. Each call slows the caster and advances the counter; while it stays
 * within MAX_TICKS, the call replays the animation, draws particles and runs area attacks along
 * the caster's view. Callers keep calling execute while it returns true, and stop and isRunning
 * clear or read the same counter.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucrafts.procedures.ParticleGeneratorPProcedure;
import net.mcreator.jujutsucrafts.procedures.PlayAnimationPProcedure;
import net.mcreator.jujutsucrafts.procedures.RangeAttackPProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Green cursed fire beam: channels for up to {@link #MAX_TICKS} ticks, firing a 15-block line of green curse
 * particles along the caster's view that deals area damage along its length.
 */
public final class GreenCursedFireProcedure {

    private static final String CNT = "rjjk_gcf_cnt";
    /**
     * Calls 1 to 50 return true, while call 51 resets the counter to 0 and returns false without
     * firing.
     */
    private static final int MAX_TICKS = 50;

    private GreenCursedFireProcedure() {
    }

    public static boolean execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) return false;
        CompoundTag data = livingEntity.getPersistentData();

        // Slow the caster heavily while channeling.
        if (!livingEntity.m_9236_().f_46443_) {
            // A 2-tick Slowness IV is refreshed on each server-side call, so it lapses almost as
            // soon as calls stop.
            livingEntity.m_147215_(new MobEffectInstance(MobEffects.f_19597_, 2, 3, false, false), null);
        }

        int tick = data.m_128451_(CNT) + 1;
        data.m_128405_(CNT, tick);
        if (tick == 1) PlayAnimationPProcedure.execute(world, entity);
        if (tick > MAX_TICKS) {
            data.m_128405_(CNT, 0);
            return false;
        }
        PlayAnimationPProcedure.execute(world, entity);

        Vec3 look = livingEntity.m_20252_(1.0F);
        double range = 15.0;
        // The beam starts at 0.8 of the caster's height above the given y, not at the feet.
        double yCast = y + livingEntity.m_20206_() * 0.8;

        ParticleGeneratorPProcedure.execute(world, x, y, z, entity, 1, 15, 20, 6, x, x + look.f_82479_ * range, yCast, yCast + look.f_82480_ * range, z, z + look.f_82481_ * range, "jujutsucraft:particle_curse_power_green");

        // Beam: particles and an area attack every half block along the view direction.
        if (world instanceof ServerLevel _level) {
            // range * 2 gives 30 steps of 0.5, so attack points run from 0.5 to 15.0 blocks ahead.
            for (int index = 1; index <= (int) (range * 2); index++) {
                double t = index * 0.5;
                double px = x + look.f_82479_ * t;
                double py = yCast + look.f_82480_ * t;
                double pz = z + look.f_82481_ * t;
                _level.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get(), px, py, pz, 2, 0.2, 0.2, 0.2, 0.02);
                // RangeAttackPProcedure is handed only a position and the caster, so its
                // parameters are written into the caster's data before each call; damage scales
                // with cnt6, e.g. cnt6 = 5 gives 7.0 * 1.5 = 10.5.
                data.m_128347_("Damage", 7.0 * (1.0 + 0.1 * data.m_128459_("cnt6")));
                data.m_128347_("Range", 3.0);
                data.m_128347_("knockback", 0.1);
                data.m_128347_("BlockRange", 3);
                data.m_128347_("BlockDamage", 1);
                data.m_128347_("effect", 10);
                RangeAttackPProcedure.execute(world, px, py, pz, entity);
            }
        }

        // Release the technique effect once the beam ends.
        if (tick >= MAX_TICKS && livingEntity.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            livingEntity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        }
        return true;
    }

    /**
     * Clearing the counter ends the channel early and makes the next execute start again at tick
     * 1.
     */
    public static void stop(LivingEntity livingEntity) {
        livingEntity.getPersistentData().m_128405_(CNT, 0);
    }

    /**
     * True from the first execute call until the counter is reset by stop or by the call past
     * MAX_TICKS.
     */
    public static boolean isRunning(LivingEntity livingEntity) {
        return livingEntity.getPersistentData().m_128451_(CNT) > 0;
    }
}
