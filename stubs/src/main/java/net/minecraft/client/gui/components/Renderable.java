// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Renderable: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    /** render(guiGraphics, mouseX, mouseY, partialTick) */
    void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
