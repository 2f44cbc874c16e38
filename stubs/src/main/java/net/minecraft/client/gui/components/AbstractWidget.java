// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A widget: bounds, message, active/visible/focused, hover computed when it renders. */
public class AbstractWidget implements Renderable, GuiEventListener {
    private int x;
    private int y;
    /** width, height */
    protected int f_93618_;
    protected int f_93619_;
    /** active, visible */
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    /** isHovered */
    protected boolean f_93622_;
    private boolean focused;
    private Component message;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** render: works out hover, then draws the widget when visible. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget: draws the message centred on the widget. */
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The game's renderWidget is abstract; this centred-message drawing belongs to the stub
        // alone.
        if (message != null) {
            guiGraphics.m_280653_(Minecraft.m_91087_().f_91062_, message, x + f_93618_ / 2, y + (f_93619_ - 8) / 2,
                    f_93623_ ? 0xFFFFFF : 0xA0A0A0);
        }
    }

    /** onClick(x, y) */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** mouseClicked: a left click inside an active, visible widget clicks it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && button == 0 && m_93680_(mouseX, mouseY)) {
            // No click sound plays here; the game's widget plays one on a hit.
            m_5716_(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** clicked(x, y) */
    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** isHovered */
    public boolean m_274382_() {
        return f_93622_;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** getX, getY, setX, setY */
    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth, getHeight, setWidth, Forge's setHeight */
    public int m_5711_() {
        return f_93618_;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    public void setHeight(int height) {
        this.f_93619_ = height;
    }

    /** getMessage, setMessage */
    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }
}
