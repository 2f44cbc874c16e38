// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap f_8325_ = new ChunkMap();
}
