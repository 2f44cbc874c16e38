// Stand-in for Forge 1.20.1's net.minecraftforge.client.extensions.common.IClientItemExtensions: only the members this mod calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** Client-side extras of an item, handed over by Item.initializeClient. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** The item's special renderer; null means the game's default item rendering. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Forge returns the game's renderer, not null.
        return null;
    }
}
