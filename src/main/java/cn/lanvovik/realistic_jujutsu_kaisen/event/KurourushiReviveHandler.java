/*
 * On the server, cancels the death of a Grade 4 cursed spirit, stores the world time of that death
 * and raises a synced reviving flag so a revive can play out. The death goes through when the
 * revived key is already true, when the entity carries the no-revive mark, or when the damage
 * source counts as a perfect-Sukuna kill; in the last case the no-revive mark is persisted. On the
 * client, each tick clears leftover death and hurt timers once the entity has health again.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KurourushiReviveAccess;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class KurourushiReviveHandler {

    /**
     * Written as a long by onLivingDeath with the world's game time at the moment the death was
     * cancelled.
     */
    public static final String KEY_DEATH_TICK = "rjjk_kurourushi_death_tick";
    public static final String KEY_REVIVED = "rjjk_kurourushi_revived";

    /**
     * 140 ticks is 7 seconds at the standard 20 ticks per second.
     */
    public static final long REVIVE_DELAY_TICKS = 140L;

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof CursedSpiritGrade04Entity tanjy)) return;

        CompoundTag tag = tanjy.getPersistentData();
        // Once this key is true, the death is no longer cancelled here; this handler only reads
        // it.
        if (tag.m_128471_(KEY_REVIVED)) return;

        // Respect the no-revive flag
        if (tag.m_128471_("rjjk_no_revive")
                || BossAttributeHandler.isKilledByPerfectSukuna(event.getSource())) {
            // Persisting the mark makes every later death of this entity skip the revive, even
            // when the killer is different.
            tag.m_128379_("rjjk_no_revive", true); // persist for future events
            return;
        }

        event.setCanceled(true);
        tag.m_128356_(KEY_DEATH_TICK, tanjy.m_9236_().m_46467_());

        // Start the revive animation through the synced reviving flag.
        tanjy.m_20088_().m_135381_(
                ((KurourushiReviveAccess) tanjy).rjjk$reviving(), true);
    }

    /**
     * Client side: once a Kurourushi has health again, clears any leftover death and
     * hurt animation timers.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) return;

        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CursedSpiritGrade04Entity)) return;

        // Resets only when health is above zero but the death timer is still running.
        if (entity.m_21223_() > 0.0F && entity.f_20919_ > 0) {
            entity.f_20919_ = 0;
            entity.f_20916_ = 0;
            entity.f_20917_ = 0;
        }
    }
}
