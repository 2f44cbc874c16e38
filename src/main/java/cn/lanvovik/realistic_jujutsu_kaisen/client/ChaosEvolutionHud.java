/*
 * Draws a fixed, full gold bar with an "∞" label just above the left end of the hotbar after the
 * in-game HUD renders, but only while the local player has the chaos second-bar effect. No other
 * player state is read, so the bar never shows a changing value.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 混沌造物血条HUD：仅在具备 {@link ModMobEffects#CHAOS_SECOND_BAR} 状态时
 * 在屏幕底部快捷栏上方左侧绘制一个金色血条，数值显示为无限号(∞)。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class ChaosEvolutionHud {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;

        if (!mc.f_91074_.m_21023_(ModMobEffects.CHAOS_SECOND_BAR.get())) return;

        GuiGraphics g = event.getGuiGraphics();
        // Screen centre minus 91 lines the bar up with the left edge of the centred 182-px hotbar;
        // for example, a scaled width of 320 gives x = 69.
        int x = mc.m_91268_().m_85445_() / 2 - 91;
        int y = mc.m_91268_().m_85446_() - 59;

        int width = 80;
        int height = 6;

        // 边框与背景
        g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF3A2E00);
        g.m_280509_(x, y, x + width, y + height, 0xFF6B5600);
        // 填充（满血，以示"无限"）
        int fill = width;
        g.m_280509_(x, y, x + fill, y + height, 0xFFFFD700);

        String text = "∞";
        g.m_280056_(mc.f_91062_, text, x + width + 3, y - 1, 0xFFFFD700, false);
    }
}
