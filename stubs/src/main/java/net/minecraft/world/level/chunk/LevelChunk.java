// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** A chunk of a level by its chunk coordinates (blocks stay in the level's map). */
public class LevelChunk {
    private final Level level;
    private final int x, z;

    public LevelChunk(Level level, int x, int z) { this.level = level; this.x = x; this.z = z; }

}
