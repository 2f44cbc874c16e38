// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemBlockRenderTypes: only the members this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCK_LAYERS = new HashMap<>();

    /** Forge's setRenderLayer(Block, RenderType) */
    public static void setRenderLayer(Block block, RenderType type) {
        BLOCK_LAYERS.put(block, type);
    }

    /** getChunkRenderType: the layer set for the block, solid by default. */
    public static RenderType getRenderLayer(Block block) {
        return BLOCK_LAYERS.getOrDefault(block, RenderType.m_110451_());
    }
}
