/*
 * Draws a domain charge bar near the bottom of the screen after each GUI render while the key
 * handler's domainHoldTicks counter is positive. The fill is that counter over DOMAIN_HOLD_TICKS.
 * The colour and caption switch to the withdraw variant whenever the player currently carries the
 * DOMAIN_EXPANSION effect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.util.TechniqueAccessNames;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD：领域长按期间渲染与读条一致的短进度条。
 * 已处于领域展开状态时长按领域键为收回，文案切换为收回领域。
 * 显示名按当前术式映射到领域名称键。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class TechniqueAccessHud {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        int hold = TechniqueAccessClientState.domainHoldTicks;
        // Zero or negative means no charge is running, so nothing is drawn.
        if (hold <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        GuiGraphics g = event.getGuiGraphics();

        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        int width = 140;
        int height = 8;
        // The bar is 140 by 8 pixels, horizontally centred and 64 pixels above the bottom edge;
        // for a 480-pixel-wide screen x = (480 - 140) / 2 = 170.
        int x = (sw - width) / 2;
        int y = sh - 64;

        // Clamped to 1 so a counter past the limit never overfills; if DOMAIN_HOLD_TICKS is 20, a
        // hold of 10 gives 0.5 and filled = 70 pixels.
        float progress = Math.min(1.0f, hold / (float) TechniqueAccessClientState.DOMAIN_HOLD_TICKS);
        // Read live each frame from the effect, not from the handler's domainCancelling flag.
        boolean cancel = mc.f_91074_.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());

        // Drawn in the order border, dark track, then fill, each painted over the last; the border
        // reaches one pixel past the track on every side.
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xCC000000);
        g.m_280509_(x, y, x + width, y + height, 0xFF202020);
        int filled = (int) (width * progress);
        int barColor = cancel ? 0xFFD04545 : 0xFF7A2BC0;
        // A full counter switches to a brighter shade of the same colour.
        if (hold >= TechniqueAccessClientState.DOMAIN_HOLD_TICKS) barColor = cancel ? 0xFFFF6060 : 0xFFB44CFF;
        g.m_280509_(x, y, x + filled, y + height, barColor);

        // The caption sits 12 pixels above the bar, anchored at the screen's horizontal midpoint.
        g.m_280653_(mc.f_91062_, domainLabel(mc, cancel), sw / 2, y - 12, 0xFFFFFFFF);
    }

    /**
     * Uses the named message, with the domain's translation key as its argument, when
     * TechniqueAccessNames maps the current technique; a null key falls back to the generic expand
     * or withdraw message.
     */
    private static net.minecraft.network.chat.Component domainLabel(Minecraft mc, boolean cancel) {
        String nameKey = TechniqueAccessNames.domainNameKey(TechniqueAccessClientState.currentTechnique());
        if (nameKey != null) {
            return net.minecraft.network.chat.Component.m_237110_(
                    cancel ? "jujutsu.message.rjjk_domain_cancel_named"
                            : "jujutsu.message.rjjk_domain_expand_named",
                    net.minecraft.network.chat.Component.m_237115_(nameKey));
        }
        return net.minecraft.network.chat.Component.m_237115_(
                cancel ? "jujutsu.message.rjjk_domain_cancel" : "jujutsu.message.rjjk_domain_expand");
    }
}
