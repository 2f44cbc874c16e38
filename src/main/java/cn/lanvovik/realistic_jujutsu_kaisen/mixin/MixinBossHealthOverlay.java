/*
 * Replaces vanilla boss-bar drawing for two bosses identified by their exact display title,
 * cancelling the original drawBar and painting a custom bar at the same position. Each custom
 * renderer fills a width proportional to the event's progress, so only the title and progress are
 * read from the BossEvent.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public class MixinBossHealthOverlay {

    /**
     * Titles are compared as literal strings, so any other title text falls through to the vanilla
     * bar.
     */
    @Inject(method = "drawBar(Lnet/minecraft/client/gui/GuiGraphics;IILnet/minecraft/world/BossEvent;)V", at = @At("HEAD"), cancellable = true)
    private void rjjk$sukunaBossBar(GuiGraphics gg, int x, int y, BossEvent event, CallbackInfo ci) {
        if ("两面宿傩´乙骨忧太".equals(event.m_18861_().getString())) {
            ci.cancel();
            renderSukunaBossBar(gg, x, y, event);
            return;
        }

        // 叫"两面宿傩·五条悟受肉体"的 Boss 显示为此样式
        if ("两面宿傩·五条悟受肉体".equals(event.m_18861_().getString())) {
            ci.cancel();
            renderSukunaGojoBossBar(gg, x, y, event);
        }
    }

    private static void renderSukunaGojoBossBar(GuiGraphics gg, int x, int y, BossEvent event) {
        int w = 182;
        int h = 10;

        // "两面宿傩·五条悟受肉体" 标签
        Component title = Component.m_237113_("两面宿傩·五条悟受肉体").m_130938_(style -> style.m_178520_(0xBB00FF));
        Font font = Minecraft.m_91087_().f_91062_;
        // The title is centred over the 182-pixel bar and drawn 9 pixels above it.
        gg.m_280430_(font, title, x + (w - font.m_92852_(title)) / 2, y - 9, 0xCC00FF);

        // 霓虹边框
        int neon = 0xFFAA00FF;
        gg.m_280509_(x - 1, y - 1, x + w + 1, y, neon);
        gg.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, neon);
        gg.m_280509_(x - 1, y - 1, x, y + h + 1, neon);
        gg.m_280509_(x + w, y - 1, x + w + 1, y + h + 1, neon);

        // 深色背景
        gg.m_280509_(x, y, x + w, y + h, 0xFF0A001A);

        // 左红右蓝刻度线
        for (int i = 0; i < 4; ++i) {
            // Four marks, each 2 pixels tall at 3-pixel steps (offsets 0, 3, 6, 9), stick out 3
            // pixels on each side of the bar.
            gg.m_280509_(x - 3, y + i * 3, x, y + i * 3 + 2, 0xFF_FF2020);
            gg.m_280509_(x + w, y + i * 3, x + w + 3, y + i * 3 + 2, 0xFF_2020FF);
        }

        // 血条：红→蓝渐变
        int filled = (int) (w * Mth.m_14036_(event.m_142717_(), 0.0F, 1.0F));
        // Draws 2-pixel columns and clips the last one at x + filled; with filled = 91, the column
        // at c = 90 ends at x + 91 instead of x + 92.
        for (int c = 0; c < filled; c += 2) {
            float t = w > 0 ? (float) c / (float) w : 0.0F;
            int red = (int) (0xFF - t * 0xEB);   // FF → 14
            int blue = (int) (0xFF - (1 - t) * 0xEB); // 14 → FF
            // At c = 0, red is 0xFF and blue 0x14; at c = 90 of 182, t is about 0.49, giving red
            // 138 and blue 136. The gradient follows position along the full width, not along the
            // filled part.
            int col = 0xFF_00_0A_00 | (red << 16) | 0x0A_00 | blue;
            int right = Math.min(x + c + 2, x + filled);
            gg.m_280509_(x + c, y + 1, right, y + h - 1, col);
        }
    }

    private static void renderSukunaBossBar(GuiGraphics gg, int x, int y, BossEvent event) {
        int w = 182;         // 血条总宽（匹配原版）
        int h = 10;          // 血条高度
        // Time advances one step every 50 ms, which makes the wave scroll along the bar.
        long t = System.currentTimeMillis() / 50L;

        // 外发光
        gg.m_280024_(x - 5, y - 3, x + w + 5, y + h + 3, 0x55_20_00_00, 0x22_00_00_00);

        // 深红 背景
        gg.m_280509_(x, y, x + w, y + h, 0xFF_20_00_00);

        // 暗红边框
        int border = 0xFF_5A_00_00;
        gg.m_280509_(x - 1, y - 1, x + w + 1, y, border);
        gg.m_280509_(x - 1, y + h, x + w + 1, y + h + 1, border);
        gg.m_280509_(x - 1, y - 1, x, y + h + 1, border);
        gg.m_280509_(x + w, y - 1, x + w + 1, y + h + 1, border);

        // 血条：上暗红、下粉色，分界线呈波浪
        int filled = (int) (w * event.m_142717_());
        int split = y + h / 2;
        int darkRed = 0xFF_8B_00_00;
        int pink = 0xFF_E8_68_A8;
        for (int c = 0; c < filled; ++c) {
            // 主分界线上下浮动，形成“暗红/粉色”分层
            double wave = Math.sin((double) (c + t) / 6.0) * 1.2;
            int boundary = split + (int) Math.round(wave);
            gg.m_280509_(x + c, y, x + c + 1, boundary, darkRed);
            gg.m_280509_(x + c, boundary, x + c + 1, y + h, pink);
        }

        // 中线高光
        for (int c = 0; c < filled; ++c) {
            // Recomputes the same wave as the fill loop, so the 1-pixel highlight lands exactly on
            // the dark-red/pink boundary.
            double wave = Math.sin((double) (c + t) / 6.0) * 1.2;
            int boundary = split + (int) Math.round(wave);
            gg.m_280509_(x + c, boundary, x + c + 1, boundary + 1, 0x88_FF_FF_FF);
        }
    }
}
