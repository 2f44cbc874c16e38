/*
 * Discards any black-flash entity once its age in ticks passes a fixed limit, checked on every
 * living-entity tick event posted on the Forge bus.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * EntityBlackFlashEntity 存在超过 MAX_BLACK_FLASH_AGE_TICKS 个 tick 后将其移除。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class BlackFlashCleanupHandler {

    /**
     * The age check below uses <=, so an entity survives ages 0 through 20 and is discarded on the
     * first tick its age reads 21.
     */
    private static final int MAX_BLACK_FLASH_AGE_TICKS = 20;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof EntityBlackFlashEntity)) return;

        // 年龄未超过上限时保留
        if (entity.f_19797_ <= MAX_BLACK_FLASH_AGE_TICKS) return;

        // 超龄且尚未移除则移除
        if (!entity.m_213877_() ) {
            entity.m_146870_();
        }
    }
}
