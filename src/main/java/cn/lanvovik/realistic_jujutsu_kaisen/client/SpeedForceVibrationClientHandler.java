/*
 * On every living tick of the local client player, while the high-frequency vibration effect is
 * active and the second player check fails, sets a player flag and calls
 * SpeedForceHandler.snapFeet each tick. When the effect is off and the persistent
 * "rjjk_sf_vib_nograv" key is present, it passes false to the player's gravity setter and removes
 * the key, so that cleanup runs only once.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.event.SpeedForceHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 高频振动 - 【客户端】效果期间关闭碰撞并贴合脚部，结束后清除无重力标记。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public final class SpeedForceVibrationClientHandler {
    private SpeedForceVibrationClientHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof LocalPlayer player) {
            boolean on = player.m_21023_(ModMobEffects.HIGH_FREQUENCY_VIBRATION.get()) && !player.m_5833_();

            if (on) {
                player.f_19794_ = true;

                SpeedForceHandler.snapFeet(player);
            } else if (player.getPersistentData().m_128471_("rjjk_sf_vib_nograv")) {
                player.m_20242_(false);
                player.getPersistentData().m_128473_("rjjk_sf_vib_nograv");
            }
        }
    }
}
