// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.BossHealthOverlay: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.BossEvent;

/** The boss bars overlay; the bar itself is not drawn. */
public class BossHealthOverlay {
    /** drawBar (mixin target) */
    private void drawBar(GuiGraphics guiGraphics, int x, int y, BossEvent event) {
    }
}
