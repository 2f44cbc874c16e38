/*
 * Marks non-player entities for a forced domain expansion through a boolean in their persistent
 * data. It also exposes the health and blocking checks, plus a reader for that flag, to other
 * code.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Flags non-player entities at HP ≤ 50% (and not blocked from using techniques)
 * as pending a forced domain expansion; the flag is cleared once the domain is active.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679")
public final class NpcDomainTrigger {
    /**
     * The handlers below write and clear the same key as a string literal, so renaming it means
     * updating those literals too.
     */
    public static final String FORCE_KEY = "rjjk_domain_force_pending";

    private NpcDomainTrigger() {}

    public static boolean isDomainBlocked(LivingEntity entity) {
        return entity
            .m_21023_((MobEffect) JujutsucraftModMobEffects.UNSTABLE.get())
            ||
            entity
                .m_21023_((MobEffect) JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
            ||
            entity.m_21023_((MobEffect) JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
    }

    /**
     * With max 40 and health 20 this returns true. With max 0 it returns false, so an entity
     * without max health is never flagged.
     */
    public static boolean isHalfHealth(LivingEntity entity) {
        float max = entity.m_21233_();
        return (max > 0.0F && entity.m_21223_() <= max * 0.5F);
    }

    /**
     * An absent key reads as false.
     */
    public static boolean shouldForceDomain(LivingEntity entity) {
        return entity.getPersistentData().m_128471_("rjjk_domain_force_pending");
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_)
            return;
        if (entity instanceof Player)
            return;
        if (entity
            .m_21023_((MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            entity.getPersistentData().m_128473_("rjjk_domain_force_pending");
            return;
        }
        // Nothing else clears the flag, so an entity that heals back above half stays flagged
        // until a domain expansion effect appears.
        if (isHalfHealth(entity) && !isDomainBlocked(entity))
            entity.getPersistentData().m_128379_("rjjk_domain_force_pending", true);
    }
}
