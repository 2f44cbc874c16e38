/*
 * Turns the two technique-access keys into packets at the end of each client tick. When f_91074_
 * is null, f_91080_ is set or SukunaPossessionClientState.possessed holds, queued passive input is
 * dropped, a running domain charge is cancelled on the server and both hold states are reset.
 * Otherwise tickPassive and then tickDomain run. All press and charge progress lives in static
 * fields of TechniqueAccessClientState, which the HUD also reads through domainHoldTicks to draw
 * its bar.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.TechniqueAccessPacket;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class TechniqueAccessKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; filtering to END makes this handling run once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            // 无玩家或打开界面时丢弃按键状态，并中止正在进行的读条
            TechniqueAccessKeybinds.PASSIVE.get().m_90859_();
            // Runs before the resets so it still sees the domainCharging flag of a charge in
            // progress.
            cancelDomainIfCharging();
            TechniqueAccessClientState.resetDomainHold();
            TechniqueAccessClientState.resetPassiveHold();
            return;
        }

        // Possession gets the same teardown, so neither key reaches the server during it.
        if (SukunaPossessionClientState.possessed) {
            TechniqueAccessKeybinds.PASSIVE.get().m_90859_();
            cancelDomainIfCharging();
            TechniqueAccessClientState.resetDomainHold();
            TechniqueAccessClientState.resetPassiveHold();
            return;
        }

        tickPassive();
        tickDomain();
    }

    /**
     * 被动键：短按在松开时发送一次普通包；
     * 按住满 10 tick 时只发送一次长按包，松开后不再发送普通包。
     */
    private static void tickPassive() {
        KeyMapping key = TechniqueAccessKeybinds.PASSIVE.get();
        // pressed marks a new press and down the held state. A click pressed and released between
        // two ticks arrives with pressed true and down false, so it starts and ends in this one
        // call and sends the plain packet.
        boolean pressed = key.m_90859_();
        boolean down = key.m_90857_();

        // 按下边沿：开始记录本次按键。
        if (pressed && !TechniqueAccessClientState.passiveActive) {
            // Only a press with no active one restarts counting, so extra clicks during a hold do
            // not reset it.
            TechniqueAccessClientState.passiveActive = true;
            TechniqueAccessClientState.passiveHoldTicks = 0;
            TechniqueAccessClientState.passiveHoldSent = false;
        }

        if (!TechniqueAccessClientState.passiveActive) return;

        if (down) {
            // 长按阶段：累积 tick，中途不发送普通包。
            if (TechniqueAccessClientState.passiveHoldTicks < TechniqueAccessClientState.PASSIVE_HOLD_TICKS) {
                // Capped at PASSIVE_HOLD_TICKS; with the documented 10, holding for 30 ticks
                // leaves the counter at 10, and the hold packet went out once, on the tenth tick.
                TechniqueAccessClientState.passiveHoldTicks++;
            }
            // The hold packet is sent exactly once per press. The plain packet is suppressed on
            // release after that.
            if (TechniqueAccessClientState.passiveHoldTicks >= TechniqueAccessClientState.PASSIVE_HOLD_TICKS && !TechniqueAccessClientState.passiveHoldSent) {
                TechniqueAccessClientState.passiveHoldSent = true;
                // 长按达到阈值：只发送一次长按包。
                NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(TechniqueAccessPacket.MODE_PASSIVE_HOLD));
            }
        } else {
            // 松开时：若没有触发过长按分支，发送普通包。
            // 若已触发长按分支（holdSent == true），不再发送。
            if (!TechniqueAccessClientState.passiveHoldSent) {
                NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(TechniqueAccessPacket.MODE_PASSIVE));
            }
            // Reset after either outcome so the next press starts from zero; a 3-tick tap sends
            // MODE_PASSIVE just above, while a 12-tick hold sends nothing on release.
            TechniqueAccessClientState.resetPassiveHold();
        }
    }

    /**
     * 领域：按下时发送领域包并开始读条，按住最多累积 20 tick；
     * 若已有领域则本次为收回。读条中途松开时发送取消包。
     */
    private static void tickDomain() {
        KeyMapping key = TechniqueAccessKeybinds.DOMAIN.get();
        Minecraft mc = Minecraft.m_91087_();
        boolean pressed = key.m_90859_();
        boolean down = key.m_90857_();

        // Returns before any state change when f_91074_ is null.
        if (mc.f_91074_ == null) return;

        // 按下瞬间记录当前是否已有领域：有则本次读条为收回
        if (pressed && !TechniqueAccessClientState.domainCharging) {
            // Recorded once at the press, so the goal of this charge stays fixed even as the
            // effect later changes.
            TechniqueAccessClientState.domainCancelling =
                    mc.f_91074_.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // MODE_DOMAIN goes out at the press, not when the charge fills; the only later packet
            // this charge can send is MODE_DOMAIN_CANCEL.
            NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(TechniqueAccessPacket.MODE_DOMAIN));
            TechniqueAccessClientState.domainCharging = true;
            TechniqueAccessClientState.domainHoldTicks = 0;
        }

        if (!TechniqueAccessClientState.domainCharging) return;

        boolean hasDomain = mc.f_91074_.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());

        // The charge stops as soon as the effect reaches its goal: an expand charge ends when
        // DOMAIN_EXPANSION appears, a withdraw charge when it disappears. This check comes before
        // the release branch, so releasing after that point sends no cancel.
        if (TechniqueAccessClientState.domainCancelling ? !hasDomain : hasDomain) {
            // 领域已展开（展开路径）或已收回（收回路径）：结束读条
            TechniqueAccessClientState.resetDomainHold();
            return;
        }

        if (down) {
            // Capped at DOMAIN_HOLD_TICKS; with the documented 20, the twentieth held tick ends
            // the charge.
            if (TechniqueAccessClientState.domainHoldTicks < TechniqueAccessClientState.DOMAIN_HOLD_TICKS) {
                TechniqueAccessClientState.domainHoldTicks++;
            }
            // Reaching 20 ticks ends the charge locally without sending anything. Only an early
            // release sends the cancel packet.
            if (TechniqueAccessClientState.domainHoldTicks >= TechniqueAccessClientState.DOMAIN_HOLD_TICKS) {
                TechniqueAccessClientState.resetDomainHold();
            }
        } else {
            // Released before the limit and before the effect changed, so the server is told to
            // abort.
            NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(TechniqueAccessPacket.MODE_DOMAIN_CANCEL));
            TechniqueAccessClientState.resetDomainHold();
        }
    }

    /**
     * The cancel packet is sent only if a charge is in progress, so idle ticks send nothing.
     */
    private static void cancelDomainIfCharging() {
        if (TechniqueAccessClientState.domainCharging) {
            NetworkHandler.CHANNEL.sendToServer(new TechniqueAccessPacket(TechniqueAccessPacket.MODE_DOMAIN_CANCEL));
        }
    }
}
