package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * A player's Hell Sword is the same HELL_SWORD effect other casters get, toggled: on with an
 * infinite duration, off by removing it.
 */
public final class HellSwordHandler {

    private HellSwordHandler() {}

    public static void toggle(Player player) {
        // Null players and client-side calls do nothing, so the toggle runs only on the server.
        if (player == null || player.m_9236_().f_46443_) return;
        if (player.m_21023_(ModMobEffects.HELL_SWORD.get())) {
            player.m_21195_(ModMobEffects.HELL_SWORD.get());
        } else {
            // Duration -1 keeps it until the next toggle; amplifier 0, not ambient, hidden
            // particles, icon shown.
            player.m_147215_(new MobEffectInstance(ModMobEffects.HELL_SWORD.get(),
                    -1, 0, false, false, true), null);
        }
    }
}
