/*
 * Chapter picker for villain mode: each of two buttons sends a VillainStartPacket, with chapter id
 * 1 or 2, and then closes the screen. open() makes a fresh instance the current screen.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.VillainStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 反派模式章节选择界面。
 * 选中章节后向服务端发送开始包并关闭界面。
 */
public class VillainModeSelectScreen extends Screen {

    public VillainModeSelectScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.villain_mode.title"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new VillainModeSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both buttons are 220 by 20 and centred on cx; the first top edge is 24 above mid-height
        // and the second 8 below it, leaving a 12-pixel gap. With width 400 the left edge is 200 -
        // 110 = 90.
        int w = 220, h = 20;
        int cx = this.f_96543_ / 2;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.villain_mode.exchange"),
                btn -> start(1)
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 - 24, w, h).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.villain_mode.shibuya"),
                btn -> start(2)
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 + 8, w, h).m_253136_());
    }

    private void start(int chapterId) {
        // The packet is sent before the screen closes, once per button press.
        NetworkHandler.CHANNEL.sendToServer(new VillainStartPacket(chapterId));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background is painted first, then the title 56 pixels above mid-height, then the base
        // render draws the buttons over both.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 56, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
