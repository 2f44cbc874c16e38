// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTab: title, icon and the display items its generator adds.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();

    private final List<net.minecraft.resources.ResourceLocation> tabsBefore, tabsAfter;

    protected CreativeModeTab(Builder b) {
        this.tabsBefore = List.copyOf(b.tabsBefore);
        this.tabsAfter = List.copyOf(b.tabsAfter);
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
    }

    /** Forge: CreativeModeTab.builder() */
    public static Builder builder() { return new Builder(); }

    /** buildContents: runs the display items generator, as the game does when the tab is opened. */
    public void m_269062_(ItemDisplayParameters params) {
        displayItems.clear();
        // Every stack is kept, whatever its visibility, with no checks. The game's builder throws
        // on a count other than 1 or on a stack added twice, and sorts stacks into the tab list or
        // the search list by visibility.
        displayItemsGenerator.m_257865_(params, (stack, visibility) -> displayItems.add(stack));
    }

    /** getDisplayItems */
    public List<ItemStack> m_261235_() { return Collections.unmodifiableList(displayItems); }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) { m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};

        /** title */
        public Builder m_257941_(Component c) { this.displayName = c; return this; }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }

        /** displayItems */
        public Builder m_257501_(DisplayItemsGenerator g) { this.displayItemsGenerator = g; return this; }

        /** Forge: the tabs this one is placed before/after in the tab list. */
        private final java.util.List<net.minecraft.resources.ResourceLocation> tabsBefore = new ArrayList<>(), tabsAfter = new ArrayList<>();

        public Builder withTabsAfter(net.minecraft.resources.ResourceLocation... tabs) { tabsAfter.addAll(List.of(tabs)); return this; }

        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
