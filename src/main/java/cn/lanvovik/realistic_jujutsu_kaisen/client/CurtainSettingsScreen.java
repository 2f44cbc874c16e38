/*
 * Lets the player edit a curtain's radius and mob-spawn flag, starting from the values in a
 * CurtainSettingsPacket. The edits are sent back in a CurtainSettingsUpdatePacket only when save
 * is pressed; cancel sends nothing. The toggle and the - and + buttons change the fields and
 * rewrite their button labels at once. The radius button in the middle has an empty action and
 * serves only as a label.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainSettingsPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.CurtainSettingsUpdatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Territory Curtain 设置界面（按 '-' 打开）。
 * 支持：
 *  - 切换领域内是否可生成怪物
 *  - 调整领域半径
 */
public class CurtainSettingsScreen extends Screen {

    /**
     * Each - or + press moves the radius by this much, clamped to the range 5 to 70.
     */
    private static final double STEP = 5.0;

    /**
     * Starts at the value the packet held, which may lie outside 5 to 70. With 72, a - press gives
     * max(5, 67) = 67 and a + press gives min(70, 77) = 70.
     */
    private double radius;
    private boolean mobSpawnOn;

    private Button mobButton;
    private Button radiusButton;

    private CurtainSettingsScreen(CurtainSettingsPacket msg) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.curtain.title"));
        this.radius = msg.radius;
        this.mobSpawnOn = msg.mobSpawnOn;
    }

    public static void open(CurtainSettingsPacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance or a local player, the packet is ignored and no screen opens.
        if (mc == null || mc.f_91074_ == null) return;
        mc.m_91152_(new CurtainSettingsScreen(msg));
    }

    @Override
    public void m_7856_() {
        super.m_7856_();
        int cx = this.f_96543_ / 2;

        // The lambda reads mobButton, which is assigned on this same line before any click can run
        // it.
        this.mobButton = Button.m_253074_(mobLabel(), b -> {
            this.mobSpawnOn = !this.mobSpawnOn;
            this.mobButton.m_93666_(mobLabel());
        }).m_252987_(cx - 100, this.f_96544_ / 2 - 36, 200, 20).m_253136_();
        m_142416_(mobButton);

        // The - and + lambdas use radiusButton, which is assigned further down. That works because
        // no click can happen before m_7856_ has finished.
        m_142416_(Button.m_253074_(Component.m_237113_("-"), b -> {
            this.radius = Math.max(5.0, this.radius - STEP);
            this.radiusButton.m_93666_(radiusLabel());
        }).m_252987_(cx - 100, this.f_96544_ / 2 - 4, 24, 20).m_253136_());

        this.radiusButton = Button.m_253074_(radiusLabel(), b -> {})
                .m_252987_(cx - 72, this.f_96544_ / 2 - 4, 144, 20)
                .m_253136_();
        m_142416_(radiusButton);

        m_142416_(Button.m_253074_(Component.m_237113_("+"), b -> {
            // From 68, a + press gives min(70, 73) = 70.
            this.radius = Math.min(70.0, this.radius + STEP);
            this.radiusButton.m_93666_(radiusLabel());
        }).m_252987_(cx + 76, this.f_96544_ / 2 - 4, 24, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("screen.realistic_jujutsu_kaisen.curtain.save"),
                b -> save()).m_252987_(cx - 84, this.f_96544_ / 2 + 32, 80, 20).m_253136_());

        m_142416_(Button.m_253074_(Component.m_237115_("gui.cancel"),
                b -> m_7379_()).m_252987_(cx + 4, this.f_96544_ / 2 + 32, 80, 20).m_253136_());
    }

    private Component mobLabel() {
        return Component.m_237115_("screen.realistic_jujutsu_kaisen.curtain.mob")
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237115_(mobSpawnOn
                        ? "screen.realistic_jujutsu_kaisen.curtain.on"
                        : "screen.realistic_jujutsu_kaisen.curtain.off"));
    }

    private Component radiusLabel() {
        return Component.m_237115_("screen.realistic_jujutsu_kaisen.curtain.radius")
                .m_7220_(Component.m_237113_(": " + (long) radius));
    }

    /**
     * Sends both current values even if neither changed, then calls m_7379_.
     */
    private void save() {
        NetworkHandler.CHANNEL.sendToServer(
                new CurtainSettingsUpdatePacket(radius, mobSpawnOn));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 72, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() { return false; }
}
