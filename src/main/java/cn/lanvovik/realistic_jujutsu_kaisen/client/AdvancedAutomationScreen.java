/*
 * Shows a client screen with ON and OFF buttons for three automation flags and keeps those flags
 * in step with the server. open() takes each AutomationStatePacket and either builds the screen
 * and hands it to m_91152_, or feeds the packet to the screen already showing through the static
 * current reference. A click changes the local flag, restyles the buttons and sends an
 * AutomationTogglePacket.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.AutomationStatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.AutomationTogglePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdvancedAutomationScreen extends Screen {
    /**
     * The instance currently shown, set by open() and cleared in m_7861_; while it is non-null,
     * incoming state packets update it instead of opening a second screen.
     */
    private static AdvancedAutomationScreen current;

    private boolean autoReverse;
    private boolean autoExtension;
    private boolean autoCounter;

    private Button reverseOn;
    private Button reverseOff;
    private Button extensionOn;
    private Button extensionOff;
    private Button counterOn;
    private Button counterOff;

    /**
     * applyState runs here before m_7856_ has made any buttons, which is why refreshButtons
     * returns early while reverseOn is null.
     */
    private AdvancedAutomationScreen(AutomationStatePacket msg) {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.automation.title"));
        applyState(msg);
    }

    public static void open(AutomationStatePacket msg) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        if (current != null) {
            current.applyState(msg);
            return;
        }
        current = new AdvancedAutomationScreen(msg);
        mc.m_91152_(current);
    }

    private void applyState(AutomationStatePacket msg) {
        this.autoReverse = msg.autoReverse;
        this.autoExtension = msg.autoExtension;
        this.autoCounter = msg.autoCounter;
        refreshButtons();
    }

    @Override
    public void m_7856_() {
        super.m_7856_();
        int cx = this.f_96543_ / 2;
        // Rows start 48 above the vertical middle and are 27 apart, so with f_96544_ at 240 they
        // sit at 72, 99 and 126; m_88315_ repeats these constants so the labels line up, and both
        // places must change together.
        int top = this.f_96544_ / 2 - 48;
        int rowH = 27;

        this.reverseOn   = addRow(cx, top,             "screen.realistic_jujutsu_kaisen.automation.auto_reverse",   0);
        this.extensionOn = addRow(cx, top + rowH,      "screen.realistic_jujutsu_kaisen.automation.auto_extension", 1);
        this.counterOn   = addRow(cx, top + rowH * 2,   "screen.realistic_jujutsu_kaisen.automation.auto_counter",   2);

        refreshButtons();
    }

    /**
     * Places ON at cx+30 and OFF at cx+92, each 56 wide, which leaves a 6-pixel gap; ON is
     * returned and OFF is stored by type, with any type other than 0 or 1 going to the counter
     * row.
     */
    private Button addRow(int cx, int y, String labelKey, int type) {
        Button on = Button.m_253074_(onLabel(), b -> toggle(type, true))
                .m_252987_(cx + 30, y, 56, 20)
                .m_253136_();
        Button off = Button.m_253074_(offLabel(), b -> toggle(type, false))
                .m_252987_(cx + 92, y, 56, 20)
                .m_253136_();
        this.m_142416_(on);
        this.m_142416_(off);
        if (type == 0)      { this.reverseOff = off; }
        else if (type == 1) { this.extensionOff = off; }
        else                { this.counterOff = off; }
        return on;
    }

    /**
     * The type mapping matches addRow. The flag and button styles change before the packet is
     * sent, so the screen shows the click at once, and a later state packet through open()
     * overwrites it.
     */
    private void toggle(int type, boolean value) {
        switch (type) {
            case 0 -> this.autoReverse   = value;
            case 1 -> this.autoExtension = value;
            default -> this.autoCounter  = value;
        }
        refreshButtons();
        NetworkHandler.CHANNEL.sendToServer(new AutomationTogglePacket(type, value));
    }

    private void refreshButtons() {
        if (reverseOn == null) return;
        style(reverseOn,   reverseOff,   autoReverse);
        style(extensionOn, extensionOff, autoExtension);
        style(counterOn,   counterOff,   autoCounter);
    }

    private static void style(Button on, Button off, boolean enabled) {
        // The currently active state is disabled; the other can be clicked.
        on.f_93623_   = !enabled;
        off.f_93623_  = enabled;
    }

    private static Component onLabel()  { return Component.m_237115_("screen.realistic_jujutsu_kaisen.automation.on");  }
    private static Component offLabel() { return Component.m_237115_("screen.realistic_jujutsu_kaisen.automation.off"); }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 78, 0xFFFFFF);

        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 48;
        int rowH = 27;

        drawRow(guiGraphics, cx, top,             "screen.realistic_jujutsu_kaisen.automation.auto_reverse",   autoReverse);
        drawRow(guiGraphics, cx, top + rowH,      "screen.realistic_jujutsu_kaisen.automation.auto_extension", autoExtension);
        drawRow(guiGraphics, cx, top + rowH * 2,  "screen.realistic_jujutsu_kaisen.automation.auto_counter",   autoCounter);

        // super runs last so the buttons draw over the background and the row labels.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawRow(GuiGraphics guiGraphics, int cx, int y, String labelKey, boolean on) {
        Component label = Component.m_237115_(labelKey).m_7220_(Component.m_237113_(": ")).m_7220_(on ? onLabel() : offLabel());
        guiGraphics.m_280614_(this.f_96547_, label, cx - 140, y + 6, on ? 0x55FF55 : 0xFF5555, false);
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Clearing the reference lets the next state packet open a fresh screen rather than update
        // a closed one.
        current = null;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
