/*
 * Calls BossAttributeHandler.protectMaxHealth for every living entity on each server-side living
 * tick. Highest priority makes it run ahead of default-priority handlers of the same event.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 兜底：在LivingTick最高优先级调用 {@link BossAttributeHandler#protectMaxHealth} 保护血上限，
 * 作用于所有生物。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MaxHealthProtectionHandler {

    private MaxHealthProtectionHandler() { }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Client-side ticks are skipped, so the protection runs only on the server.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        BossAttributeHandler.protectMaxHealth(entity);
    }
}
