// Stand-in for Minecraft 1.20.1's net.minecraft.world.SimpleContainer: a fixed number of item slots.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    public final List<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.size = size;
        this.f_19147_ = new ArrayList<>(Collections.nCopies(size, ItemStack.f_41583_));
    }

    @Override public int m_6643_() { return size; }

    @Override
    public boolean m_7983_() {
        for (ItemStack s : f_19147_) if (!s.m_41619_()) return false;
        return true;
    }

    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? f_19147_.get(slot) : ItemStack.f_41583_; }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /**
     * Does nothing here; the game's SimpleContainer tells its listeners.
     */
    @Override public void m_6596_() {}

    public void m_6211_() {
        Collections.fill(f_19147_, ItemStack.f_41583_);
        m_6596_();
    }

    /** fromTag: the non-empty stacks, in order. */
    public void m_7797_(ListTag tag) {
        m_6211_();
        int slot = 0;
        // Each stack takes the next slot here; the game uses addItem, merging matching stacks.
        for (int i = 0; i < tag.size() && slot < size; i++) {
            ItemStack s = ItemStack.m_41712_(tag.m_128728_(i));
            if (!s.m_41619_()) f_19147_.set(slot++, s);
        }
    }

}
