// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/** A server-side level of a MinecraftServer (rules, scoreboard and difficulty are the server's). */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Set<Long> forcedChunks = new LinkedHashSet<>();
    private BlockPos sharedSpawnPos = BlockPos.f_121853_;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public GameRules m_46469_() { return server.m_129900_(); }
    @Override public ServerScoreboard m_6188_() { return server.m_129896_(); }
    @Override public Difficulty m_46791_() { return server.m_129910_(); }
    public ServerChunkCache m_7726_() { return chunkSource; }

    // ---- entities ----
    /** getEntity(UUID) */
    public Entity m_8791_(UUID id) { return entityByUuid(id); }
    public Entity getEntity(UUID id) { return m_8791_(id); }
    /** getAllEntities */
    public Iterable<Entity> m_8583_() { return entities(); }
    public Iterable<Entity> getAllEntities() { return m_8583_(); }
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    @Override public List<ServerPlayer> players() { return m_6907_(); }
    /** addNewPlayer */
    public void m_8834_(ServerPlayer player) { m_7967_(player); }
    /** addDuringTeleport */
    public void m_143334_(Entity entity) { m_7967_(entity); }

    // ---- time, weather, spawn, chunks ----
    public void m_8615_(long time) { this.dayTime = time; }
    public void setDayTime(long time) { m_8615_(time); }
    /** Host method. */
    public void setGameTime(long time) { this.gameTime = time; }
    /**
     * This is fixed at BlockPos.f_121853_ here, where the game reads the spawn from the level
     * data.
     */
    public BlockPos m_220360_() { return sharedSpawnPos; }
    /** setChunkForced: whether the forced set changed */
    public boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        long k = ((long) chunkX & 0xFFFFFFFFL) | ((long) chunkZ & 0xFFFFFFFFL) << 32;
        return add ? forcedChunks.add(k) : forcedChunks.remove(k);
    }

    // ---- particles (sent to nobody here: the count of players that would get them) ----
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The game counts only the players within range that it sent a packet to; this counts
        // every player in the level and sends nothing.
        return m_6907_().size();
    }
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The game also checks distance (32 blocks, or 512 when forced) and sends a packet; this
        // checks only the level.
        return player != null && player.m_9236_() == this;
    }
}
