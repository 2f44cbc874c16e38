/*
 * Sets a persistent flag on non-player living entities that reach half health while no
 * technique-blocking effect is on them. The flag is cleared once the domain expansion effect is
 * active. shouldForceDomain exposes the flag to other code, and isHalfHealth and isDomainBlocked
 * supply the conditions.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.DaburaKarabaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 非玩家实体血量降到一半且未被封锁术式时，标记其需要强制展开领域；
 * 已处于领域展开中时清除该标记。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class NpcDomainTrigger {

    /**
     * Boolean key in the entity's persistent data; onLivingTick sets and clears it.
     */
    public static final String FORCE_KEY  = "rjjk_domain_force_pending";

    private NpcDomainTrigger() {}

    /** 带有 UNSTABLE / CANCEL_CURSED_TECHNIQUE / BRAIN_DAMAGE 任一效果时不能展开领域。 */
    public static boolean isDomainBlocked(LivingEntity entity) {
        return entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
                || entity.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());
    }

    /**
     * 不参与强制领域的实体。
     */
    public static boolean isForceDomainExempt(LivingEntity entity) {
        // DaburaKarabaEntity is the only exempt type.
        return (Object) entity instanceof DaburaKarabaEntity;
    }

    /** 半血判定：血量 <= 最大生命的一半。 */
    public static boolean isHalfHealth(LivingEntity entity) {
        if (isForceDomainExempt(entity)) return false;
        float max = entity.m_21233_();
        // With max 40, health of 20 or less qualifies; a max of 0 or less never qualifies.
        return max > 0 && entity.m_21223_() <= max * 0.5f;
    }

    public static boolean shouldForceDomain(LivingEntity entity) {
        // Exempt entities return false even if the flag is present.
        return !isForceDomainExempt(entity) && entity.getPersistentData().m_128471_(FORCE_KEY);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs only on the server side and skips players and exempt entities.
        if (entity.m_9236_().f_46443_) return;
        if (entity instanceof Player) return;
        if (isForceDomainExempt(entity)) return;
        // While the domain effect is active, the pending flag is cleared on every tick.
        if (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            entity.getPersistentData().m_128473_(FORCE_KEY);
            return;
        }
        // In this handler the flag stays set even if health later rises above half, until the
        // domain effect clears it.
        if (isHalfHealth(entity) && !isDomainBlocked(entity)) {
            entity.getPersistentData().m_128379_(FORCE_KEY, true);
        }
    }
}
