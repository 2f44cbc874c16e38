/*
 * Side picker for war mode: one button sends a WarStartPacket with side 0, the other with side 1,
 * and either then closes the screen. open() makes a fresh instance the current screen.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.WarStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 战争模式阵营选择界面。
 * 选中阵营后向服务端发送开始包并关闭界面。
 */
public class WarSideSelectScreen extends Screen {

    public WarSideSelectScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.war_side.title"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new WarSideSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Buttons are 160 by 20, centred on cx, with top edges 40 and 8 above mid-height, leaving
        // a 12-pixel gap; with width 320 the left edge is 160 - 80 = 80.
        int w = 160, h = 20;
        int cx = this.f_96543_ / 2;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.war_side.human"),
                btn -> choose(0)
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 - 40, w, h).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.war_side.spirit"),
                btn -> choose(1)
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 - 8, w, h).m_253136_());
    }

    private void choose(int side) {
        // The packet goes out before the screen closes, once per button press.
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(side));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then the title 70 pixels above mid-height, then the base render draws
        // the buttons on top.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 70, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
