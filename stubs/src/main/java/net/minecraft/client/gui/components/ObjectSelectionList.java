// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ObjectSelectionList: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    public static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        /** getNarration (none by default) */
        public Component m_142172_() {
            // Null here; in the game this method is abstract.
            return null;
        }
    }
}
