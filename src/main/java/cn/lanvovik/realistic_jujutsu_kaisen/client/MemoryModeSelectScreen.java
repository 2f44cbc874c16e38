/*
 * Shows three centred buttons for choosing a memory mode. Story sends a chapter request to the
 * server and closes the screen. Villain and challenge each open their own selection screen.
 * Positions come from the current width and height each time init runs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChapterRequestPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MemoryModeSelectScreen extends Screen {

    public MemoryModeSelectScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.memory_mode.title"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new MemoryModeSelectScreen());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Buttons are 200x20 and sit at -56, -24 and +8 from the vertical centre. That is 32 px
        // apart, leaving 12 px between them. The title sits higher, at -70.
        int w = 200;
        int h = 20;
        int cx = this.f_96543_ / 2;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.memory_mode.story"),
                btn -> storyMode()
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 - 56, w, h).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.memory_mode.villain"),
                btn -> VillainModeSelectScreen.open()
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 - 24, w, h).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.realistic_jujutsu_kaisen.memory_mode.challenge"),
                btn -> challengeMode()
        ).m_252987_(cx - w / 2, this.f_96544_ / 2 + 8, w, h).m_253136_());
    }

    private void storyMode() {
        // Send chapter request to server
        NetworkHandler.CHANNEL.sendToServer(new ChapterRequestPacket());
        // The request carries no data, and the screen closes right after sending it.
        this.m_7379_();
    }

    private void challengeMode() {
        ChallengeModeSelectScreen.open();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background first and the title next; super then draws the buttons over both.
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 70, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
