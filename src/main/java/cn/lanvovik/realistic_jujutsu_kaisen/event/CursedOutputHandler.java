/*
 * Lets a player scale down the damage they deal by a percentage from 1 to 100, stored in
 * persistent data and kept across death; each hurt event multiplies the damage by it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedOutputHandler {

    public static final String OUTPUT_KEY = "rjjk_cursed_output";

    public static final int MIN_OUTPUT = 1;
    public static final int MAX_OUTPUT = 100;
    public static final int DEFAULT_OUTPUT = 100;
    public static final int STEP = 5;

    private CursedOutputHandler() {
    }

    public static int getOutput(Player player) {
        int v = player.getPersistentData().m_128451_(OUTPUT_KEY);
        // A missing key reads as 0, which maps to the full 100, so 0 never acts as a real setting.
        if (v == 0) return DEFAULT_OUTPUT;
        return Math.max(MIN_OUTPUT, Math.min(MAX_OUTPUT, v));
    }

    public static void adjust(ServerPlayer player, int delta) {
        // Example: 100 with delta -5 gives 95, shown on the action bar; 3 with delta -5 clamps to
        // 1.
        int val = getOutput(player) + delta;
        val = Math.max(MIN_OUTPUT, Math.min(MAX_OUTPUT, val));
        player.getPersistentData().m_128405_(OUTPUT_KEY, val);
        player.m_5661_(
                Component.m_237110_("message.rjjk.cursed_output", val)
                        .m_130940_(ChatFormatting.AQUA), true);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // The causing entity is used, so damage from a player's projectile is scaled too.
        Entity attacker = event.getSource().m_7639_();
        if (!(attacker instanceof Player player)) return;

        int output = getOutput(player);
        // At 100 damage is untouched; below it, e.g. output 40 turns 10 damage into 4.
        if (output >= MAX_OUTPUT) return;

        event.setAmount(event.getAmount() * (output / 100.0F));
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) return;
        int v = event.getOriginal().getPersistentData().m_128451_(OUTPUT_KEY);
        // Zero means nothing was set, so nothing is copied and the new player falls back to 100.
        if (v != 0) {
            event.getEntity().getPersistentData().m_128405_(OUTPUT_KEY, v);
        }
    }
}
