/*
 * Gives a player whose strength level is 30 or more a permanent level-I speed effect, and removes
 * it once the strength drops. A boolean in the player's persistent data records that this handler
 * granted the speed. Only an infinite level-0 speed is removed, so speed of any other form is left
 * in place. While the player is strong, speed that is missing, of another amplifier or finite is
 * re-added as the infinite level-0 effect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StrongEntityHandler {
    /**
     * Compared with getStrengthLevel, which is amplifier + 1, so this needs an amplifier of at
     * least 29.
     */
    private static final int STRENGTH_LEVEL_THRESHOLD = 30; // 力量等级 30 及以上
    private static final String APPLIED_KEY = "rjjk_strong_speed_applied";

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof Player player)) return;

        boolean strong = getStrengthLevel(player) >= STRENGTH_LEVEL_THRESHOLD;
        boolean applied = player.getPersistentData().m_128471_(APPLIED_KEY);
        if (strong) {
            if (!applied) {
                player.m_147215_(new MobEffectInstance(MobEffects.f_19596_, -1, 0, false, false, true), null);
                player.getPersistentData().m_128379_(APPLIED_KEY, true);
            } else {
                MobEffectInstance speed = player.m_21124_(MobEffects.f_19596_);
                // The effect is re-added whenever the current speed is not exactly amplifier 0
                // with infinite duration.
                if (speed == null || speed.m_19564_() != 0 || speed.m_19557_() != -1) {
                    player.m_147215_(new MobEffectInstance(MobEffects.f_19596_, -1, 0, false, false, true), null);
                }
            }
        } else if (applied) {
            MobEffectInstance speed = player.m_21124_(MobEffects.f_19596_);
            // Only an exact match to the granted effect is removed; any other speed stays.
            if (speed != null && speed.m_19564_() == 0 && speed.m_19557_() == -1) {
                player.m_21195_(MobEffects.f_19596_);
                speed = null;
            }
            // A stronger speed may still hide the one this handler gave, so keep the flag until it is gone.
            if (speed == null) {
                // Clearing the flag lets the speed be granted again if strength later returns to
                // the threshold.
                player.getPersistentData().m_128379_(APPLIED_KEY, false);
            }
        }
    }

    /**
     * @return 力量等级（放大等级 + 1，1=I, 2=II, 3=III），无力量效果返回 0
     */
    private static int getStrengthLevel(Player player) {
        MobEffectInstance strength = player.m_21124_(MobEffects.f_19600_);
        // Returns 0 without strength, otherwise amplifier + 1: amplifier 29 gives 30, which meets
        // the threshold.
        return strength != null ? strength.m_19564_() + 1 : 0;
    }
}
