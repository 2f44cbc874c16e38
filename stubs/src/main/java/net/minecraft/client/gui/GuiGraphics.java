// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * A frame's drawing target. It keeps the strings (with their positions, as passed) and the filled rectangles a
 * frame drew, so a HUD or screen can be read back; textures and items are not drawn.
 */
public class GuiGraphics {
    /**
     * A drawn string: the text, its left x (centred strings already shifted), y, colour and shadow flag, as passed,
     * and where that point lands on the screen after the pose (as the game draws it).
     */
    public record Text(String text, int x, int y, int color, boolean shadow, float screenX, float screenY) {
    }

    /** A filled rectangle (x1 <= x2, y1 <= y2); a gradient has a different bottom colour. */
    public record Fill(int x1, int y1, int x2, int y2, int color, int colorBottom) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics() {
    }

    /** Host: the strings drawn so far, in order. */
    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** Host: the filled rectangles drawn so far, in order. */
    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill(x1, y1, x2, y2, color) */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        addFill(x1, y1, x2, y2, color, color);
    }

    /** fillGradient(x1, y1, x2, y2, colorFrom, colorTo) */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        addFill(x1, y1, x2, y2, colorFrom, colorTo);
    }

    private void addFill(int x1, int y1, int x2, int y2, int color, int colorBottom) {
        fills.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, colorBottom));
    }

    /** drawString(font, String, x, y, color, shadow): returns the end x. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        Vector3f at = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
        texts.add(new Text(text, x, y, color, shadow, at.x, at.y));
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(font, String, x, y, color) with shadow */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(font, Component, x, y, color, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text == null ? null : text.getString(), x, y, color, shadow);
    }

    /** drawString(font, Component, x, y, color) with shadow */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawCenteredString(font, String, centerX, y, color) */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /** drawCenteredString(font, Component, centerX, y, color) */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280430_(font, text, centerX - font.m_92852_(text) / 2, y, color);
    }

    /** renderItem(stack, x, y): not drawn */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** blit(x, y, z, width, height, sprite): not drawn */
    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    /** blit(texture, x, y, u, v, width, height): not drawn */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }
}
