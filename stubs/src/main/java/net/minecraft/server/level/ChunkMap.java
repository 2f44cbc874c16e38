// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ChunkMap: only the members this mod calls.
package net.minecraft.server.level;

/** Holds no chunks or trackers here (one in-memory level per dimension). */
public class ChunkMap {
}
