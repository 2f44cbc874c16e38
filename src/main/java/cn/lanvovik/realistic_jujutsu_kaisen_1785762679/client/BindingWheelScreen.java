/*
 * Screen that draws a title and five numbered rows, each pairing a translated name with its
 * translated description; sectorKey turns a row index into the key suffix both lookups share.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.BindingPacket;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.network.NetworkHandler;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BindingWheelScreen extends Screen {
    private static final int SECTOR_COUNT = 5;

    public BindingWheelScreen() {
        super(Component.m_237115_("screen.realistic_jujutsu_kaisen_1785762679.binding.title"));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 24, -1);

        // Rows sit 22 apart starting at 60, so indices 0 to 4 land at y 60, 82, 104, 126 and 148.
        int startY = 60;
        int lineHeight = 22;

        for (int i = 0; i < SECTOR_COUNT; ++i) {
            int y = startY + i * lineHeight;
            String name = Component.m_237115_(
                            "binding.realistic_jujutsu_kaisen_1785762679." + sectorKey(i))
                    .getString();
            String desc = Component.m_237115_(
                            "binding.realistic_jujutsu_kaisen_1785762679." + sectorKey(i) + ".desc")
                    .getString();

            // Rows are numbered from 1, so index 2 gives "3. ", the life name, the dash separator
            // and its description.
            String line = (i + 1) + ". " + name + "  ——  " + desc;
            guiGraphics.m_280137_(this.f_96547_, line, this.f_96543_ / 2, y, 0xFFE0E0E0);
        }
    }

    private String sectorKey(int i) {
        // Index 0 has no case and falls to default, giving "public", as would any index outside 1
        // to 4.
        return switch (i) {
            case 1 -> "strength";
            case 2 -> "life";
            case 3 -> "abandon";
            case 4 -> "work";
            default -> "public";
        };
    }

    public boolean m_7033_placeholder_unused() {
        return false;
    }
}
