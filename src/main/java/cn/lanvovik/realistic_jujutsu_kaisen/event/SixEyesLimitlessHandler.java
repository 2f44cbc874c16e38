/*
 * On each server-side end-of-tick for a player, checks the level's six-eyes game rule and the
 * player's technique values, and gives the SIX_EYES effect when both pass and the player lacks it.
 * The effect has infinite duration, so once added it stays until something else removes it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SixEyesLimitlessHandler {

    private SixEyesLimitlessHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both phases, so reacting only to END runs the check once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Player player = event.player;
        if (player == null || player.m_9236_().f_46443_) return;

        boolean sixEyesOn = JJKRGameRules.isSixEyesLimitless(player.m_9236_());
        if (!sixEyesOn) return;
        if (!isGojoTechnique(player)) return;

        // Checking first avoids re-adding the effect every tick; the arguments are amplifier 0,
        // not ambient, particles hidden and icon shown.
        if (!player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get())) {
            // Duration -1 makes the effect permanent
            player.m_147215_(new MobEffectInstance(
                            JujutsucraftModMobEffects.SIX_EYES.get(),
                            -1,
                            0,
                            false,
                            false,
                            true),
                    null);
        }
    }

    /**
     * True when either technique slot holds 2.0, whichever slot is active; false if the player has
     * no variables capability.
     */
    private static boolean isGojoTechnique(Player player) {
        JujutsucraftModVariables.PlayerVariables cap = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null
        ).orElse(null);
        return cap != null
                && (cap.PlayerCurseTechnique == 2.0 || cap.PlayerCurseTechnique2 == 2.0);
    }
}
