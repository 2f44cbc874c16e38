/*
 * Turns a quick-taijutsu button press on the server into a cursed-technique cast. handleInput
 * checks the game rule, a per-player cooldown and several blocking effects in turn. When all of
 * them pass, it writes the skill code into the player's persistent data and grants
 * CURSED_TECHNIQUE. The cooldown stamp lives in that same persistent tag and is written only after
 * a cast goes through.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.fml.common.Mod;

/**
 * 快速体术触发逻辑：
 * <ul>
 *   <li>调用 ResetCounterProcedure 重置计数器</li>
 *   <li>skill = technique × 100 + btn（0/1/2）</li>
 *   <li>给予 CURSED_TECHNIQUE，时长取 {@link Integer#MAX_VALUE}</li>
 * </ul>
 * 仅当 {@link JJKRGameRules#isQuickTaijutsu} 为 true 时才允许触发。
 *
 * <p>CD 使用本 handler 自维护的 PERS NBT（{@code rjjk_quick_taijutsu_cd}）。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class QuickTaijutsuHandler {
    private static final long COOLDOWN = 3L;
    private static final String CD_KEY = "rjjk_quick_taijutsu_cd";

    private QuickTaijutsuHandler() {}

    /** 处理快速体术按键输入：bit0 = 左键，bit1 = 右键 */
    public static void handleInput(ServerPlayer player, int buttons) {
        if (!JJKRGameRules.isQuickTaijutsu(player.m_9236_())) return;

        boolean left = (buttons & 1) != 0;
        boolean right = (buttons & 2) != 0;
        if (!left && !right) return;

        CompoundTag data = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        // A stored stamp greater than now blocks the press. A cast at 100 with COOLDOWN 3 stores
        // 103, so presses at 101 and 102 are rejected and 103 passes.
        if (data.m_128454_(CD_KEY) > now) return;

        // 冲突检查：已开启术式或 skill 非 0 时不能施放
        if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return;
        if (data.m_128459_("skill") != 0) return;
        // 术式被封锁（不稳定/术式取消）且未开领域展延时不能施放
        if ((player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || player.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()))
                && !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            return;
        }
        if (player.m_21023_(JujutsucraftModMobEffects.STUN.get())) return;
        if (player.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())) return;

        int technique = (int) Math.round(AutomationHandler.effectiveTechnique(player));
        if (technique < 0) return;
        // Both buttons give slot 2, right alone gives 1 and left alone gives 0. With technique 7
        // and buttons = 3 the skill becomes 702.
        int slot = left && right ? 2 : right ? 1 : 0;

        // Counters are reset only after every check has passed, so a rejected press leaves the
        // player's state untouched.
        ResetCounterProcedure.execute(player);
        data.m_128347_("skill", technique * 100.0 + slot);
        data.m_128347_("cnt3", 0.0);
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));

        data.m_128356_(CD_KEY, now + COOLDOWN);
    }
}
