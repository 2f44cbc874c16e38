// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The game font, measured plainly: 6 pixels per character (5 wide + 1 spacing, the default glyph), 9 for wide
 * characters (CJK and full-width forms, as the unifont fallback); line height 9. Strings drawn in the world are kept.
 */
public class Font {

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) { // a formatting code takes no room
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            // Every glyph counts as 6 or 9 here; the game's widths vary by glyph, so 'i' is
            // narrower.
            width += isWide(cp) ? 9 : 6;
        }
        return width;
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) {
        return text == null ? 0 : m_92895_(text.getString());
    }

    /** A string drawn in the world: the text, its origin (x, y after the matrix), colour, shadow, mode and background. */
    public record Drawn(String text, Vector3f origin, int color, boolean shadow, DisplayMode mode, int backgroundColor) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    /** Host: the strings drawn in batch so far, in order (a frame's are those added during it). */
    public List<Drawn> drawnInBatch() {
        return Collections.unmodifiableList(drawn);
    }

    /** drawInBatch(text, x, y, color, shadow, matrix, buffer, mode, background, light): kept; returns the end x. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        drawn.add(new Drawn(text, matrix.transformPosition(x, y, 0, new Vector3f()), color, shadow, mode, backgroundColor));
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    private static boolean isWide(int cp) {
        return (cp >= 0x1100 && cp <= 0x115F) || (cp >= 0x2E80 && cp <= 0xA4CF) || (cp >= 0xAC00 && cp <= 0xD7A3)
                || (cp >= 0xF900 && cp <= 0xFAFF) || (cp >= 0xFE30 && cp <= 0xFE4F) || (cp >= 0xFF00 && cp <= 0xFF60)
                || (cp >= 0xFFE0 && cp <= 0xFFE6) || (cp >= 0x20000 && cp <= 0x3FFFD);
    }
}
