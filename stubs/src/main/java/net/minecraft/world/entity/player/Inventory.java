// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = filled(36);
    public final List<ItemStack> f_35975_ = filled(4);
    public final List<ItemStack> f_35976_ = filled(1);
    private final List<List<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    private static List<ItemStack> filled(int n) { ItemStack[] a = new ItemStack[n]; Arrays.fill(a, ItemStack.f_41583_); return Arrays.asList(a); }

    public Inventory(Player player) { this.f_35978_ = player; }
    public ItemStack m_36056_() { return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    public int m_36050_() { for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i; return -1; }
    /** Adds the stack: merges into stacks of the same item, then fills empty main slots. The stack passed keeps what did not fit. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Merges into main slots only, first to last; the game tries the selected hotbar slot and
        // the offhand first.
        for (ItemStack s : f_35974_) {
            if (stack.m_41619_()) break;
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(move); stack.m_41774_(move);
            }
        }
        while (!stack.m_41619_()) {
            int slot = m_36050_();
            if (slot < 0) break;
            int move = Math.min(stack.m_41613_(), stack.m_41741_());
            f_35974_.set(slot, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        m_6596_();
        // True only when the whole stack fit; the game returns true once any item was taken, and
        // empties a creative player's stack outright.
        return stack.m_41619_();
    }
    public boolean add(ItemStack stack) { return m_36054_(stack); }
    /** placeItemBackInInventory: adds the stack; the player drops what does not fit. */
    public void placeItemBackInInventory(ItemStack stack) { if (!m_36054_(stack)) f_35978_.m_36176_(stack, false); }

    private List<ItemStack> listFor(int[] slot) {
        for (List<ItemStack> l : compartments) { if (slot[0] < l.size()) return l; slot[0] -= l.size(); }
        return null;
    }
    @Override public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }
    @Override public boolean m_7983_() { for (List<ItemStack> l : compartments) for (ItemStack s : l) if (!s.m_41619_()) return false; return true; }
    @Override public ItemStack m_8020_(int slot) { int[] i = {slot}; List<ItemStack> l = listFor(i); return l == null ? ItemStack.f_41583_ : l.get(i[0]); }
    @Override public void m_6836_(int slot, ItemStack stack) { int[] i = {slot}; List<ItemStack> l = listFor(i); if (l != null) { l.set(i[0], stack); m_6596_(); } }
    @Override public void m_6596_() { ++timesChanged; }
    public void m_6211_() { for (List<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) l.set(i, ItemStack.f_41583_); m_6596_(); }
}
