/*
 * Keeps locked living entities at or above a health floor on the server. setLockHealth writes a
 * lock flag and an optional floor ratio into persistent data and raises current health up to the
 * floor. onLivingDamage trims each hit so health ends no lower than the floor. onLivingDeath
 * resets health to the floor and cancels the death. Both handlers run at highest priority and do
 * nothing while the entity carries the void-slash bypass flag.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prevents entities from dropping below a target health until the lock is removed.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class LockHealthHandler {
    public static final String LOCK_HEALTH_KEY = "rjjk_lock_health";
    /**
     * Optional max-HP ratio used as the floor.
     */
    public static final String LOCK_HEALTH_FLOOR_KEY = "rjjk_lock_health_floor";

    private LockHealthHandler() {}

    public static void setLockHealth(LivingEntity entity, boolean locked) {
        setLockHealth(entity, locked, 0.0F);
    }

    /** Sets or clears a health lock. A floor ratio of 0 means "keep at least 1 health". */
    public static void setLockHealth(LivingEntity entity, boolean locked, float floorRatio) {
        if (entity == null) return;
        entity.getPersistentData().m_128379_(LOCK_HEALTH_KEY, locked);
        // A ratio outside the open range 0 to 1, or an unlock, removes the stored ratio, so the
        // floor falls back to 1 health.
        if (locked && floorRatio > 0.0F && floorRatio < 1.0F) {
            entity.getPersistentData().m_128350_(LOCK_HEALTH_FLOOR_KEY, floorRatio);
        } else {
            entity.getPersistentData().m_128473_(LOCK_HEALTH_FLOOR_KEY);
        }
        float floor = lockFloor(entity);
        if (locked && entity.m_21223_() < floor) {
            entity.m_21153_(floor);
        }
    }

    public static float lockFloor(LivingEntity entity) {
        if (entity == null) return 1.0F;
        float ratio = entity.getPersistentData().m_128457_(LOCK_HEALTH_FLOOR_KEY);
        // Example: 200 max HP with ratio 0.25 gives a floor of 50, while ratio 0.001 gives 0.2,
        // which is raised to 1.
        if (ratio > 0.0F && ratio < 1.0F) return Math.max(1.0F, entity.m_21233_() * ratio);
        return 1.0F;
    }

    public static boolean hasLockHealth(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(LOCK_HEALTH_KEY);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!hasLockHealth(event.getEntity())) return;
        if (event.getEntity().getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;
        float health = event.getEntity().m_21223_();
        // Example: with health 60 and floor 50, a hit of 30 becomes 10. If health is already below
        // the floor, the hit becomes 0 rather than negative.
        event.setAmount(Math.min(event.getAmount(), Math.max(0.0F, health - lockFloor(event.getEntity()))));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!hasLockHealth(entity)) return;
        if (entity.getPersistentData().m_128471_("rjjk_void_slash_bypass")) return;
        // Health is set back to the floor before the death is cancelled, so the entity is not left
        // alive with zero health.
        entity.m_21153_(lockFloor(entity));
        event.setCanceled(true);
    }
}
