// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The in-game HUD: keeps the action-bar (overlay) message and the boss overlay. Rendering a frame posts Forge's
 * RenderGuiEvent.Pre/Post around it and draws the action-bar message as text; nothing else of the vanilla HUD is drawn.
 */
public class Gui {
    private Component overlayMessage;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;

    /** setOverlayMessage (mixin target; SRG m_93063_) */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
        this.animateOverlayMessageColor = animateColor;
    }

    /** tick: the overlay message fades after 60 ticks. */
    public void m_193832_() {
        // The message is cleared here; the game only counts the time down.
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) overlayMessage = null;
    }

    /** renderExperienceBar (mixin target): not drawn. */
    public void renderExperienceBar(GuiGraphics guiGraphics, int x) {
    }
}
