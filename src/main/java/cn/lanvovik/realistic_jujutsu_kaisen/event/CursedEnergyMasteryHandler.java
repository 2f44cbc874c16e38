/*
 * Scales the cursed-energy change on every tenth player tick on the server and awards three
 * mastery advancements as total spending grows. A negative change (energy spent) is multiplied by
 * a rate picked from advancements already held, written back and synced. The reduced amount is
 * added to a persistent running total, and crossing a threshold unlocks the matching advancement.
 * Awarding snapshots curse energy and its max, and puts them back if unlocking changed them.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
/**
 * 咒力消耗倍率处理器。
 *
 * 每 10 tick 扫描玩家 {@code PlayerCursePowerChange}：
 *  • 当 {@code < 0}（即咒力被消耗而非回复）时，在 END phase 把它乘以 {@link #getCostMultiplier}
 *    的结果写回，使实际消耗降低到原来的 0.9×/0.8×/0.6×；
 *  • 当 {@code >= 0}（即吸收/回复阶段），完全不改写；
 *  • 若倍率为 1（无成就状态），跳过写入与同步。
 *
 * 消耗量以正值累计，达到阈值时发放对应成就。
 *
 * 成就判断直呼 {@code player.m_8960_().m_135996_(adv).m_8193_()}。
 */
public class CursedEnergyMasteryHandler {

    /** 持久化进度累计（正值），供成就发放读取。 */
    public static final String SPENT_KEY = "rjjk_curse_spent";

    public static final ResourceLocation MASTERY_I =
            new ResourceLocation("realistic_jujutsu_kaisen", "cursed_energy_mastery_i");
    public static final ResourceLocation MASTERY_II =
            new ResourceLocation("realistic_jujutsu_kaisen", "cursed_energy_mastery_ii");
    public static final ResourceLocation MASTERY_III =
            new ResourceLocation("realistic_jujutsu_kaisen", "cursed_energy_mastery_iii");

    private static final double THRESHOLD_I = 10_000.0D;
    private static final double THRESHOLD_II = 50_000.0D;
    private static final double THRESHOLD_III = 200_000.0D;

    private CursedEnergyMasteryHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // 每 10 tick 处理一次。
        if ((player.f_19797_ % 10) != 0) return;

        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(new JujutsucraftModVariables.PlayerVariables());

        // 以 PlayerCursePowerChange（负=消耗）为基准。
        double change = vars.PlayerCursePowerChange;
        // A zero or positive change means nothing was spent, so nothing is scaled or counted.
        if (change >= 0.0D) return;  // 回复阶段：不处理。

        // Only the highest advancement held counts; with II and III the rate is 0.6, not 0.48.
        double multiplier = getCostMultiplier(player);
        double reduced = change * multiplier; // 乘倍率后仍为负。
        // With no advancement the rate is 1, so no write or sync happens, but the spending is
        // still counted below.
        if (multiplier != 1.0D) {
            vars.PlayerCursePowerChange = reduced;
            vars.syncPlayerVariables(player);
        }

        // 以正值累计消耗量。
        double spent = player.getPersistentData().m_128459_(SPENT_KEY) + (-reduced);
        // Example: change -100 with MASTERY_II gives reduced -80, so 80 is added; a missing key
        // reads as 0 and starts the total.
        player.getPersistentData().m_128347_(SPENT_KEY, spent);

        // Runs on every counted step; award returns early for advancements already done.
        grantAdvancements(player, spent);
    }

    public static double getCostMultiplier(ServerPlayer player) {
        // Checked from highest to lowest so the strongest reduction wins.
        if (hasAdvancement(player, MASTERY_III)) return 0.6D;
        if (hasAdvancement(player, MASTERY_II)) return 0.8D;
        if (hasAdvancement(player, MASTERY_I)) return 0.9D;
        return 1.0D;
    }

    private static void grantAdvancements(ServerPlayer player, double spent) {
        // The checks are independent, so one step crossing several thresholds awards each in the
        // same call.
        if (spent >= THRESHOLD_I) award(player, MASTERY_I);
        if (spent >= THRESHOLD_II) award(player, MASTERY_II);
        if (spent >= THRESHOLD_III) award(player, MASTERY_III);
    }

    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation rl) {
        MinecraftServer server = player.m_20194_();
        // Without a server no advancement can be looked up, so the player counts as holding none
        // and pays the full rate.
        if (server == null) return false;
        Advancement adv = server.m_129889_().m_136041_(rl);
        // An unknown advancement id counts as not held.
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    private static void award(ServerPlayer player, ResourceLocation rl) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(rl);
        if (adv == null) return;
        if (player.m_8960_().m_135996_(adv).m_8193_()) return;

        // 发放成就前记录 PlayerCursePower/MAX，发放后若被改动则恢复并同步。
        JujutsucraftModVariables.PlayerVariables vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
        double savedPower = vars != null ? vars.PlayerCursePower : 0.0D;
        double savedMax = vars != null ? vars.PlayerCursePowerMAX : 0.0D;

        // Completes the advancement's "unlock" criterion; anything this triggers that changes
        // curse energy is undone below.
        player.m_8960_().m_135988_(adv, "unlock");

        if (vars != null) {
            boolean changed = false;
            // Each value is restored on its own, and a sync is sent only if one of them changed.
            if (vars.PlayerCursePower != savedPower) {
                vars.PlayerCursePower = savedPower;
                changed = true;
            }
            if (vars.PlayerCursePowerMAX != savedMax) {
                vars.PlayerCursePowerMAX = savedMax;
                changed = true;
            }
            if (changed) vars.syncPlayerVariables(player);
        }
    }
}
