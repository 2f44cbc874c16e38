/*
 * Shows a dialogue box with one line of text and two reply buttons for one entity id. Each button
 * sends a KashimoShojoChoicePacket to the server, carrying that id and the choice 0 or 1, and then
 * closes the screen. The constructor is private, so screens are made and shown only through
 * open(). Rendering draws the background and the box first, and super then draws the buttons on
 * top.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.KashimoShojoChoicePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 鹿紫云一选择对话（少女）（对话框宽 340×高 90）。
 * 打开时不暂停游戏。
 */
public class KashimoShojoDialogueScreen extends Screen {

    /**
     * The id of the entity the choice applies to; it is sent back unchanged in either packet.
     */
    private final int entityId;

    private KashimoShojoDialogueScreen(int entityId) {
        super(Component.m_237113_("鹿紫云一（少女）"));
        this.entityId = entityId;
    }

    /** 打开指定实体的对话界面 */
    public static void open(int entityId) {
        Minecraft.m_91087_().m_91152_(new KashimoShojoDialogueScreen(entityId));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The buttons are 150 wide, placed at centerX-160 and centerX+10, which leaves a 20-pixel
        // gap centred on the screen. Their y, 20 below centre, keeps them inside the box, whose
        // bottom is 50 below centre.
        int centerX = this.f_96543_ / 2;
        int y = this.f_96544_ / 2 + 20;
        this.m_142416_(Button.m_253074_(Component.m_237113_("如你所愿"),
                b -> {
                    // Choice 0 is sent before the screen closes itself.
                    NetworkHandler.CHANNEL.sendToServer(new KashimoShojoChoicePacket(entityId, 0));
                    this.m_7379_();
                }).m_252987_(centerX - 160, y, 150, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("你这么弱，不如跟着我变强"),
                b -> {
                    // Choice 1 is sent the same way and then the screen closes.
                    NetworkHandler.CHANNEL.sendToServer(new KashimoShojoChoicePacket(entityId, 1));
                    this.m_7379_();
                }).m_252987_(centerX + 10, y, 150, 20).m_253136_());
    }

    /** 绘制背景、对话框与文本，再绘制按钮 */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 背景
        this.m_280273_(guiGraphics);
        // 中央对话框
        int boxLeft = this.f_96543_ / 2 - 170;
        int boxRight = this.f_96543_ / 2 + 170;
        int boxTop = this.f_96544_ / 2 - 40;
        int boxBottom = this.f_96544_ / 2 + 50;
        // The box is 340 by 90 and reaches further below centre than above it; the fill is a
        // translucent dark ARGB colour.
        guiGraphics.m_280509_(boxLeft, boxTop, boxRight, boxBottom, 0xC0101010);
        // 文本
        guiGraphics.m_280653_(this.f_96547_, Component.m_237113_("给我个痛快吧"), this.f_96543_ / 2, this.f_96544_ / 2 - 10, 0xFFFFFF);

        // Called last, so the buttons added in init are drawn over the box.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
