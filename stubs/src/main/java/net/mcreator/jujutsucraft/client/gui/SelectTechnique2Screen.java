// Stand-in for the base mod's net.mcreator.jujutsucraft.client.gui.SelectTechnique2Screen: only the members this mod calls.
package net.mcreator.jujutsucraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The base mod's technique-selection screen, opened at a block position. */
public class SelectTechnique2Screen extends Screen {
    private final int x, y, z;

    public SelectTechnique2Screen(Component title, int x, int y, int z) {
        super(title);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** init: the screen adds its widgets here (a mixin adds more at the end). */
    @Override
    protected void m_7856_() {
        super.m_7856_();
    }
}
