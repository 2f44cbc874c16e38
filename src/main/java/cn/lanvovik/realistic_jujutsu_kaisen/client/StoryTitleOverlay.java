/*
 * Shows a story title centred at one third of the screen height until it expires. handlePacket
 * sets the shared static title and expiry time, the client tick clears them once the time has
 * passed, and the GUI render hook draws whatever title is still set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.StoryTitlePacket;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class StoryTitleOverlay {
    private static String title = "";
    /**
     * Wall-clock expiry in milliseconds; 0 together with an empty title means nothing is shown.
     */
    private static long expireMs = 0;

    public static void handlePacket(StoryTitlePacket packet) {
        // An empty title clears the overlay at once instead of setting an expiry.
        if (packet.title.isEmpty()) {
            title = "";
            expireMs = 0;
        } else {
            title = packet.title;
            // Converts ticks to milliseconds at 50 ms per tick, so 60 ticks gives 3000 ms.
            expireMs = System.currentTimeMillis() + packet.durationTicks * 50L;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire for both phases, so the expiry check runs only at END, once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!title.isEmpty() && System.currentTimeMillis() >= expireMs) {
            title = "";
            expireMs = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (title.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        PoseStack pose = g.m_280168_();
        pose.m_85836_();

        // Scales the text to fill the screen width, capped at 4. Text 200 wide on a 480-wide
        // screen gives 2.4; text under 80 wide is treated as 80, so 480 / 80 = 6, which is capped
        // to 4.
        float scale = Math.min(4.0f, (float) screenWidth / Math.max(80, font.m_92895_(title)));
        pose.m_252880_(screenWidth / 2f, screenHeight / 3f, 0);
        pose.m_85841_(scale, scale, 1f);

        // The translate put the origin at the centre, so shifting by half the text width centres
        // it horizontally.
        float x = -font.m_92895_(title) / 2f;
        // Opaque light-blue ARGB colour with the shadow turned off.
        g.m_280056_(font, title, (int) x, 0, 0xFFB8E0FF, false);

        pose.m_85849_();
    }
}
