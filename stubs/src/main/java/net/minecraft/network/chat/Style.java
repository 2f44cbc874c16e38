// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: colour, bold, italic, click and hover (immutable).
package net.minecraft.network.chat;

import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/**
 * No equals is defined, so styles compare by identity, unlike the game's Style, which compares
 * fields.
 */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null);

    @Nullable private final Integer color;
    @Nullable private final Boolean bold, italic;
    @Nullable private final ClickEvent clickEvent;
    @Nullable private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = click;
        this.hoverEvent = hover;
    }

    @Nullable public Integer m_131135_() { return color; }
    public boolean m_131154_() { return bold == Boolean.TRUE; }
    public boolean m_131161_() { return italic == Boolean.TRUE; }
    @Nullable public ClickEvent m_131182_() { return clickEvent; }
    @Nullable public HoverEvent m_131186_() { return hoverEvent; }

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic, clickEvent, hoverEvent); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic, clickEvent, hoverEvent); }
    public Style m_131155_(Boolean i) { return new Style(color, bold, i, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent); }
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, italic, clickEvent, e); }

    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case BOLD: return m_131136_(true);
            case ITALIC: return m_131155_(true);
            case RESET: return f_131099_;
            default: return f.m_126665_() != null ? m_178520_(f.m_126665_()) : this;
        }
    }
}
