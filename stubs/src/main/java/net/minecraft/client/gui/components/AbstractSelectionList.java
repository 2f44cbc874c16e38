// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractSelectionList: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** A scrolling list of rows (the game's layout: rows 220 wide, centred, starting 4 below the top). */
public class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> implements Renderable, GuiEventListener {
    /** itemHeight */
    protected final int f_93387_;
    /** width, height, y0 (top), y1 (bottom), x1, x0 */
    protected int f_93388_;
    protected int f_93390_;
    protected int f_93391_;
    protected int f_93392_;
    protected int f_93393_;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private boolean focused;

    /**
     * The height argument is ignored in this stub, unlike the game, which stores it as the list's
     * height.
     */
    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.f_93388_ = width;
        this.f_93390_ = y0;
        this.f_93391_ = y1;
        this.f_93387_ = itemHeight;
        this.f_93393_ = 0;
        this.f_93392_ = width;
    }

    /** children */
    public final List<E> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    /** addEntry */
    protected int m_7085_(E entry) {
        children.add(entry);
        entry.f_93521_ = this;
        return children.size() - 1;
    }

    /** clearEntries */
    protected void m_93516_() {
        children.clear();
        selected = null;
    }

    /** getSelected, setSelected */
    public E m_93511_() {
        return selected;
    }

    public void m_6987_(E entry) {
        this.selected = entry;
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getRowLeft */
    public int m_5747_() {
        return f_93393_ + f_93388_ / 2 - m_5759_() / 2 + 2;
    }

    /** getRowTop(index) */
    protected int m_7610_(int index) {
        // No header height is added here, in setScrollAmount or in the row lookup, unlike the
        // game, whose lists can reserve a header above the first row.
        return f_93390_ + 4 - (int) scrollAmount + index * f_93387_;
    }

    /** setScrollAmount */
    public void m_93410_(double amount) {
        this.scrollAmount = Math.max(0, Math.min(amount, Math.max(0, children.size() * f_93387_ - (f_93391_ - f_93390_ - 4))));
    }

    /** getEntryAtPosition(x, y) */
    protected final E m_93412_(double mouseX, double mouseY) {
        int half = m_5759_() / 2;
        int center = f_93393_ + f_93388_ / 2;
        int offset = (int) Math.floor(mouseY - f_93390_) + (int) scrollAmount - 4;
        int index = offset / f_93387_;
        // The game also rejects points at or past the scrollbar column; this stub checks only the
        // row width.
        return mouseX >= center - half && mouseX <= center + half && offset >= 0 && index >= 0
                && index < children.size() && mouseY >= f_93390_ && mouseY <= f_93391_ ? children.get(index) : null;
    }

    /** render: background, the rows inside the list, decorations. */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_7733_(guiGraphics);
        E hovered = m_93412_(mouseX, mouseY);
        int left = m_5747_();
        int width = m_5759_();
        int height = f_93387_ - 4;
        for (int i = 0; i < children.size(); i++) {
            int top = m_7610_(i);
            if (top + f_93387_ >= f_93390_ && top <= f_93391_) {
                E entry = children.get(i);
                entry.m_6311_(guiGraphics, i, top, left, width, height, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
        // Unlike the game, this stub draws no scrollbar or list background and does not clip rows
        // to the list bounds.
        m_7154_(guiGraphics, mouseX, mouseY);
    }

    /** renderBackground */
    protected void m_7733_(GuiGraphics guiGraphics) {
    }

    /** renderDecorations */
    protected void m_7154_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    /** mouseClicked: the row under the mouse gets the click and is selected when it takes it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        E entry = m_93412_(mouseX, mouseY);
        if (entry != null && entry.m_6375_(mouseX, mouseY, button)) {
            m_6987_(entry);
            return true;
        }
        return false;
    }

    /** mouseScrolled */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * f_93387_ / 2.0D);
        return true;
    }

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= f_93390_ && mouseY <= f_93391_ && mouseX >= f_93393_ && mouseX <= f_93392_;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    /** A row of the list. */
    public static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** list */
        protected AbstractSelectionList<E> f_93521_;

        /** render(guiGraphics, index, top, left, width, height, mouseX, mouseY, hovering, partialTick) */
        public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX,
                int mouseY, boolean hovering, float partialTick) {
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return f_93521_ != null && f_93521_.m_93412_(mouseX, mouseY) == this;
        }

        @Override
        public void m_93692_(boolean focused) {
        }

        @Override
        public boolean m_93696_() {
            return f_93521_ != null && f_93521_.m_93511_() == this;
        }
    }
}
