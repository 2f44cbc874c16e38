// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer: only the members this mod calls.
package net.minecraft.client.renderer;

/** Item renderer base; drawing does nothing. */
public class BlockEntityWithoutLevelRenderer {
}
