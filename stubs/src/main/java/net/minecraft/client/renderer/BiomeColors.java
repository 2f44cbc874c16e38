// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.BiomeColors: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class BiomeColors {
    /** The game's default (plains) grass colour; the stand-in has no biome colour maps, and the value only tints drawing. */
    private static final int DEFAULT_GRASS = 0x91BD59;

    /** getAverageGrassColor(level, pos) */
    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) {
        return DEFAULT_GRASS;
    }
}
