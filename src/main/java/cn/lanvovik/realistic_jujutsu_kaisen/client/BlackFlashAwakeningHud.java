package cn.lanvovik.realistic_jujutsu_kaisen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client HUD for the Black Flash awakening state.
 *
 * Two modes driven by what {@link #update} receives:
 *   - Accumulating: a red progress bar showing the remaining time.
 *   - Awakened: a darker red fill with flickering jagged bolts drawn over it.
 *
 * Rendered as a horizontal bar above the hotbar; it is hidden whenever the
 * timer or the stack count is zero.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public final class BlackFlashAwakeningHud {
    private BlackFlashAwakeningHud() {
    }

    /** Current state, mirrored into the HUD via {@link #update}. */
    private static int stack = 0;
    private static int timer = 0;
    /**
     * Kept at least 1 so the progress division never divides by zero.
     */
    private static int timerMax = 1;
    private static boolean awakened = false;

    public static void update(int newStack, int newTimer, int newTimerMax, boolean newAwakened) {
        stack = newStack;
        timer = newTimer;
        // A zero or negative max from the sender would break the progress ratio, so it is clamped.
        timerMax = Math.max(1, newTimerMax);
        awakened = newAwakened;
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (timer <= 0 || stack <= 0) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || player.m_21224_()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int sw = mc.m_91268_().m_85445_();
        int width = 160;
        int height = 9;
        int x = (sw - width) / 2;
        int sh = mc.m_91268_().m_85446_();
        // Sit above the hotbar / XP bar area.
        int y = sh - 39 - height - 4;

        // Clamped to 0..1 so a timer above its max never draws past the track; e.g. 30/60 fills 80
        // of 160 px.
        float progress = Math.max(0.0f, Math.min(1.0f, (float) timer / (float) timerMax));
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Raises the z value so the bar draws over other HUD elements; it is popped at the end.
        pose.m_252880_(0, 0, 100);

        // Dark track background.
        g.m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xE0000000);
        g.m_280509_(x, y, x + width, y + height, 0xFF0A0A0A);

        // Values are truncated, so a small progress can give 0 px and skip the awakened fill.
        int filled = (int) (width * progress);
        long gameTime = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;

        if (awakened) {
            // Red electric fracture: jagged bolts inside the fill.
            if (filled > 0) {
                // solid red core
                g.m_280509_(x, y, x + filled, y + height, 0xFF7A0505);
                // brighter line on top
                g.m_280509_(x, y, x + filled, y + 2, 0xFFA01515);
                // jagged electric fractures drawn over the fill
                int seed = (int) (gameTime / 10L); // bolts change shape every 10 ticks
                drawBolts(g, x + 1, y + 1, Math.max(1, filled - 2), height - 2, seed);
                // bright leading edge
                g.m_280509_(x + filled - 1, y, x + filled, y + height, 0xFFFF3030);
            }
        } else {
            // Red charge meter while accumulating.
            g.m_280509_(x, y, x + filled, y + height, 0xFFB01010);
            // accent stripe
            g.m_280509_(x, y, x + filled, y + 1, 0xFFFF3030);
        }

        // "6×" stack counter at the left of the bar.
        String label = stack + "×";
        // The label is right-aligned 5 px left of the bar, using its measured width.
        int lw = mc.f_91062_.m_92895_(label);
        g.m_280056_(mc.f_91062_, label, x - lw - 5, y - 1, awakened ? 0xFFFF4040 : 0xFFFF8080, true);

        pose.m_85849_();
    }

    /** Draws a few jagged lightning bolts across the bar area. */
    private static void drawBolts(GuiGraphics g, int x, int y, int width, int height, int seed) {
        Random rnd = new Random(seed);
        int bolts = 5;
        for (int b = 0; b < bolts; b++) {
            // Spreads 5 lanes from top to bottom; e.g. height 7 gives offsets 0,1,3,5,7.
            int lane = y + (bolts > 1 ? (height * b / (bolts - 1)) : height / 2);
            // red shadow one pixel below, then the bright yellow bolt
            drawJagged(g, x, width, lane + 1, height, rnd.nextLong(), 0xFFFF1010);
            // Both draws take their seeds from one Random in order, so adding or removing a draw
            // changes every later bolt.
            drawJagged(g, x, width, lane, height, rnd.nextLong(), 0xFFFFE070);
        }
    }

    /**
     * Draws a single jagged segment with randomized kinks.
     */
    private static void drawJagged(GuiGraphics g, int x, int width, int lane, int h, long shapeSeed, int color) {
        Random rnd = new Random(shapeSeed);
        // Kinks swing up to half the height either side of the lane, and at least 1 px.
        int amp = Math.max(1, h / 2);
        int step = 6;
        int px = x;
        int py = lane;
        // One kink every 6 px; the tail line below covers whatever is left when width is not a
        // multiple of 6.
        for (int cx = x + step; cx <= x + width; cx += step) {
            int jy = lane + rnd.nextInt(amp * 2 + 1) - amp;
            // short segment
            drawLine(g, px, py, cx, jy, color);
            px = cx;
            py = jy;
        }
        // tail back to the lane
        drawLine(g, px, py, x + width, lane, color);
    }

    private static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Plots one pixel per step along the longer axis, so lines have no gaps. Equal endpoints
        // draw a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int s = 0; s <= steps; s++) {
            int cx = x0 + (x1 - x0) * s / Math.max(1, steps);
            int cy = y0 + (y1 - y0) * s / Math.max(1, steps);
            g.m_280509_(cx, cy, cx + 1, cy + 1, color);
        }
    }
}
