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
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

    /** setOverlayMessage (mixin target; SRG m_93063_) */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
        this.animateOverlayMessageColor = animateColor;
    }

    /** Host: the action-bar message last set (null if none). */
    public Component getOverlayMessage() {
        return overlayMessage;
    }

    /** tick: the overlay message fades after 60 ticks. */
    public void m_193832_() {
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) overlayMessage = null;
    }

    /** render(guiGraphics, partialTick) */
    public void m_280421_(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(mc.m_91268_(), guiGraphics, partialTick))) return;
        if (!mc.f_91066_.f_92062_ && overlayMessage != null) {
            Font font = mc.f_91062_;
            int width = mc.m_91268_().m_85445_();
            int height = mc.m_91268_().m_85446_();
            guiGraphics.m_280430_(font, overlayMessage, width / 2 - font.m_92852_(overlayMessage) / 2, height - 68 - 4, 0xFFFFFF);
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.m_91268_(), guiGraphics, partialTick));
    }

    /** getBossOverlay */
    public BossHealthOverlay m_93090_() {
        return bossOverlay;
    }

    /** renderExperienceBar (mixin target): not drawn. */
    public void renderExperienceBar(GuiGraphics guiGraphics, int x) {
    }
}
