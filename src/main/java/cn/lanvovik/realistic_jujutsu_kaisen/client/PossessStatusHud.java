/*
 * Registered for the post-render GUI event. While SukunaPossessionClientState.possessed is set, it
 * draws a translucent panel with the camera entity's health, max health and armor. Nothing is
 * drawn when the camera entity is not a LivingEntity.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 宿傩夺舍时，屏幕左上角显示生命值与护甲。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class PossessStatusHud {

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (!SukunaPossessionClientState.possessed) return;

        Minecraft mc = Minecraft.m_91087_();
        Entity cam = mc.m_91288_();
        if (!(cam instanceof LivingEntity entity)) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;

        int screenWidth = mc.m_91268_().m_85445_();
        int panelX = 4;
        int panelY = 4;
        int lineH = 10;

        // Rounded up, so 0.5 health shows as 1 rather than 0.
        int hp = (int) Math.ceil(entity.m_21223_());
        int maxHp = (int) Math.ceil(entity.m_21233_());

        // 护甲值（护甲属性）
        int armor = (int) Math.round(entity.m_21133_(Attributes.f_22284_));

        List<String> lines = new ArrayList<>();
        lines.add(String.format("生命: %d / %d", hp, maxHp));
        lines.add(String.format("护甲: %d", armor));

        // Capped at 220 px, or the screen width minus 8 on narrow screens (4 px each side).
        // Height: 2 lines × 10 + 6 = 26.
        int panelWidth = Math.min(screenWidth - 8, 220);
        int panelHeight = lines.size() * lineH + 6;

        // 半透明背景
        g.m_280509_(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0x99000000);

        // Text starts 4 px below the panel top and 3 px in; each line moves down 10 px.
        int ty = panelY + 4;
        int textColor = 0xFFFFFFFF;
        for (String line : lines) {
            g.m_280056_(font, line, panelX + 3, ty, textColor, false);
            ty += lineH;
        }
    }
}
