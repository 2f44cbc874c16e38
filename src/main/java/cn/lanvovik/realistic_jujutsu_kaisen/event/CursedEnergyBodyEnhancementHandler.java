/*
 * Grants jump buffs on the server to players whose level enables body enhancement and whose grade
 * level is at least 2, and lifts them when in water. Each living tick sends players to tickPlayer
 * and other entities to tickNonPlayerMob. A persistent flag marks entities holding the buffs, so
 * removal happens only where they were granted. The water-walking checks key off the double-jump
 * effect at the managed amplifier, so they hold only while that effect is in place.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedEnergyBodyEnhancementHandler {

    /**
     * Persistent boolean that is the only record that this handler granted the effects; cleanup
     * runs only for entities carrying it.
     */
    private static final String MANAGED_DOUBLE_JUMP_KEY = "rjjk_body_enhance_double_jump";
    /**
     * These exact amplifiers identify the managed effects, so removal and water-walking checks
     * ignore the same effects at other amplifiers.
     */
    private static final int DOUBLE_JUMP_AMPLIFIER = 4;
    private static final int MULTI_JUMP_AMPLIFIER = 3;

    private CursedEnergyBodyEnhancementHandler() {
    }

    /**
     * Server-side reconcile loop for the managed jump effects.
     *
     * <p>Eligible players get the DOUBLE_JUMP and jump boost effects and a
     * managed flag. When a player loses eligibility, or a non-player entity
     * carries the flag, the managed effects are removed and the flag cleared.</p>
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof Player player) {
            tickPlayer(player);
        } else {
            tickNonPlayerMob(entity);
        }
    }

    private static void tickPlayer(Player entity) {
        boolean eligible = isEligible(entity);
        boolean managed = entity.getPersistentData().m_128471_(MANAGED_DOUBLE_JUMP_KEY);

        if (eligible) {
            // Re-applied when missing or at another amplifier; an instance already at the right
            // amplifier is kept whatever its duration.
            if (entity.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()) == null
                    || entity.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()).m_19564_() != DOUBLE_JUMP_AMPLIFIER) {
                // Duration -1 makes it infinite, with no particles but a visible icon; forced
                // adding replaces an instance at another amplifier.
                entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get(), -1, DOUBLE_JUMP_AMPLIFIER, false, false, true), null);
            }
            if (entity.m_21124_(MobEffects.f_19603_) == null
                    || entity.m_21124_(MobEffects.f_19603_).m_19564_() != MULTI_JUMP_AMPLIFIER) {
                entity.m_147215_(new MobEffectInstance(MobEffects.f_19603_, -1, MULTI_JUMP_AMPLIFIER, false, false, true), null);
            }
            // Written only on the first eligible tick, so the tag is not rewritten every tick.
            if (!managed) {
                entity.getPersistentData().m_128379_(MANAGED_DOUBLE_JUMP_KEY, true);
            }
            // Checked after the grant above, so the double-jump effect just put in place already
            // counts.
            if (hasWaterWalkingEligibility(entity)) {
                applyWaterWalking(entity);
            }
            return;
        }

        // Runs once on losing eligibility: a player dropping to grade 1 loses both effects and the
        // flag, and later ticks do nothing.
        if (managed) {
            removeManagedEffects(entity);
            entity.getPersistentData().m_128473_(MANAGED_DOUBLE_JUMP_KEY);
        }
    }

    private static void tickNonPlayerMob(LivingEntity entity) {
        // Non-players are never eligible, so any entity carrying the flag just has the managed
        // effects removed and the flag cleared.
        if (entity.getPersistentData().m_128471_(MANAGED_DOUBLE_JUMP_KEY)) {
            removeManagedEffects(entity);
            entity.getPersistentData().m_128473_(MANAGED_DOUBLE_JUMP_KEY);
        }
    }

    private static void removeManagedEffects(LivingEntity entity) {
        // Removal matches the managed amplifier, so jump boost at amplifier 1 from a potion
        // survives cleanup.
        if (entity.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()) != null
                && entity.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()).m_19564_() == DOUBLE_JUMP_AMPLIFIER) {
            entity.m_21195_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        }
        if (entity.m_21124_(MobEffects.f_19603_) != null
                && entity.m_21124_(MobEffects.f_19603_).m_19564_() == MULTI_JUMP_AMPLIFIER) {
            entity.m_21195_(MobEffects.f_19603_);
        }
    }

    public static boolean isEligible(LivingEntity entity) {
        if (entity instanceof Player player) {
            // Needs both the body-enhance game rule in the entity's level and grade level 2 or
            // higher.
            if (!JJKRGameRules.isBodyEnhance(entity.m_9236_())) return false;
            return RewardManager.getGradeLevel(player) >= 2;
        }
        return false;
    }

    /**
     * True when the entity has the DOUBLE_JUMP effect at the managed amplifier.
     *
     * <p>This helper is eligibility-only. Granting and cleanup live in
     * {@link #tickPlayer(Player)}.</p>
     */
    public static boolean hasWaterWalkingEligibility(LivingEntity entity) {
        MobEffectInstance dj = entity.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        return dj != null && dj.m_19564_() == DOUBLE_JUMP_AMPLIFIER;
    }

    public static boolean isWaterWalkingEligible(LivingEntity entity) {
        return entity instanceof Player && hasWaterWalkingEligibility(entity);
    }

    /**
     * True when an eligible player is in water at the surface: water at the
     * feet and none in the block above.
     */
    public static boolean isWaterWalking(LivingEntity entity) {
        if (isWaterWalkingEligible(entity) && entity.m_20069_()) {
            Level level = entity.m_9236_();
            BlockPos feet = entity.m_20183_();
            // Water in the feet block and none in the block above; a fully submerged entity fails
            // this.
            return level.m_6425_(feet).m_205070_(FluidTags.f_13131_)
                    && !level.m_6425_(feet.m_7494_()).m_205070_(FluidTags.f_13131_);
        }
        return false;
    }

    /**
     * At the surface vertical motion is kept from going negative; below it
     * the entity is pushed upward.
     */
    public static void applyWaterWalking(LivingEntity entity) {
        if (!entity.m_20069_()) {
            return;
        }
        BlockPos feet = entity.m_20183_();
        Level level = entity.m_9236_();
        boolean atSurface = level.m_6425_(feet).m_205070_(FluidTags.f_13131_)
                && !level.m_6425_(feet.m_7494_()).m_205070_(FluidTags.f_13131_);
        Vec3 motion = entity.m_20184_();
        if (atSurface) {
            // At the surface downward speed is cut to zero so the entity does not sink; e.g.
            // vertical speed -0.08 becomes 0, while 0.2 stays.
            entity.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, 0.0), motion.f_82481_);
        } else {
            // Below the surface vertical speed is raised to at least 0.3, lifting the entity until
            // the surface case takes over.
            entity.m_20334_(motion.f_82479_, Math.max(motion.f_82480_, 0.3), motion.f_82481_);
        }
        // Marks the entity so the changed motion is sent to the client.
        entity.f_19864_ = true;
    }
}
