/*
 * Offers three challenge-mode buttons in one centred column. Two of them send a start packet to
 * the server and close the screen, while the war button sends nothing and calls
 * WarSideSelectScreen.open instead. open() builds a new instance each time rather than reusing
 * one.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.BrokenWorldStartPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NightParadeStartPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 挑战模式选择界面。
 * <p>
 * [百鬼夜行 / 开启战争 / 破碎世界] 等挑战模式全部集中在此，
 * [开启战争] 会再进入阵营选择界面。
 */
public class ChallengeModeSelectScreen extends Screen {

    public ChallengeModeSelectScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.challenge_mode.title"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new ChallengeModeSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Buttons are 200 by 20 and centred on cx, at 72, 40 and 8 above the vertical middle, so
        // rows are 32 apart; the title sits higher, at 110 above the middle.
        int w = 200;
        int h = 20;
        int cx = this.f_96543_ / 2;

        // 百鬼夜行
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.challenge_mode.night_parade"), btn -> {
            startNightParade();
        }).m_252987_(cx - w / 2, this.f_96544_ / 2 - 72, w, h).m_253136_());

        // 开启战争 -> 进入阵营选择
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.challenge_mode.war"), btn -> {
            WarSideSelectScreen.open();
        }).m_252987_(cx - w / 2, this.f_96544_ / 2 - 40, w, h).m_253136_());

        // 破碎世界
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.challenge_mode.broken_world"), btn -> {
            startBrokenWorld();
        }).m_252987_(cx - w / 2, this.f_96544_ / 2 - 8, w, h).m_253136_());
    }

    /**
     * Both start helpers send a packet built with no arguments and then call m_7379_; the war
     * button calls neither.
     */
    private void startNightParade() {
        NetworkHandler.CHANNEL.sendToServer(new NightParadeStartPacket());
        this.m_7379_();
    }

    private void startBrokenWorld() {
        NetworkHandler.CHANNEL.sendToServer(new BrokenWorldStartPacket());
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn first and super last, so the buttons render over it and the
        // title.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 110, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
