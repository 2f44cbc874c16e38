/*
 * Client screen that offers two buttons; either one sends a WarStartPacket to the server with its
 * side code (0 for the first button, 1 for the second) and then closes the screen. open() replaces
 * the current screen with a new instance. Init lays the buttons out relative to the current screen
 * size, and render draws the background, then the centred title, then the widgets on top.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.WarStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 战争阵营选择 UI。玩家点击按钮后发包告知服务端所选阵营（0 = 人类，1 = 咒灵）并关闭界面。
 */
public class WarSideSelectScreen extends Screen {

    public WarSideSelectScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen_1785762679.war_side.title"));
    }

    /**
     * Static helper so callers need not build the screen themselves; it goes through the client
     * Minecraft instance, so it only makes sense on the client.
     */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new WarSideSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int w = 160;
        int h = 20;
        // Buttons are 160 by 20 and centred horizontally. On a scaled width of 320, cx is 160, so
        // both start at x 80. On a height of 240, the first sits at y 80 and the second at y 112,
        // leaving a 12 pixel gap.
        int cx = this.f_96543_ / 2;
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.realistic_jujutsu_kaisen_1785762679.war_side.human"),
                        btn -> choose(0))
                .m_252987_(cx - w / 2, this.f_96544_ / 2 - 40, w, h).m_253136_());
        this.m_142416_(Button.m_253074_(
                        Component.m_237115_("screen.realistic_jujutsu_kaisen_1785762679.war_side.spirit"),
                        btn -> choose(1))
                .m_252987_(cx - w / 2, this.f_96544_ / 2 - 8, w, h).m_253136_());
    }

    private void choose(int side) {
        // Sends only the side code and closes at once; the screen does not wait for any reply from
        // the server.
        NetworkHandler.CHANNEL.sendToServer(new WarStartPacket(side));
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background goes first so the title and buttons draw over it. The title sits 70
        // pixels above centre, which is 30 above the first button.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 70, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
