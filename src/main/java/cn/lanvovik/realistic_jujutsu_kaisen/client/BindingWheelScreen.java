/*
 * Lists five binding choices as numbered text lines and, when a number key is pressed, sends the
 * chosen index to the server as a BindingPacket and closes. Each line's name and description come
 * from translation keys built by sectorKey, so its index order sets both the on-screen numbering
 * and the packet value.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.BindingPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BindingWheelScreen extends Screen {

    private static final int SECTOR_COUNT = 5;

    public BindingWheelScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen.binding.title"));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 24, 0xFFFFFFFF);

        int startY = 60;
        int lineHeight = 22;
        // Lines start at y 60 and step by 22, so the fifth line (i = 4) is drawn at 148, centred
        // horizontally.
        for (int i = 0; i < SECTOR_COUNT; i++) {
            int y = startY + i * lineHeight;
            String name = Component.m_237115_("binding.realistic_jujutsu_kaisen." + sectorKey(i)).getString();
            String desc = Component.m_237115_("binding.realistic_jujutsu_kaisen." + sectorKey(i) + ".desc").getString();
            String line = (i + 1) + ". " + name + "  ——  " + desc;
            guiGraphics.m_280137_(f_96547_, line, f_96543_ / 2, y, 0xFFE0E0E0);
        }
    }

    /**
     * Index 0, and any index outside 1 to 4, maps to public through the default branch.
     */
    private String sectorKey(int i) {
        return switch (i) {
            case 1 -> "strength";
            case 2 -> "life";
            case 3 -> "abandon";
            case 4 -> "work";
            default -> "public";
        };
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Number keys 1..5 pick a binding
        for (int i = 0; i < SECTOR_COUNT; i++) {
            // Key codes 49 to 53 give i from 0 to 4, so pressing 1 sends BindingPacket(0), the
            // public line shown as number 1.
            if (keyCode == 49 + i) {
                NetworkHandler.CHANNEL.sendToServer(new BindingPacket(i));
                m_7379_();
                return true;
            }
        }
        // M closes the screen
        if (keyCode == 77) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
