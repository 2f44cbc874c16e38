// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: only the members this mod calls.
package net.minecraft.server.players;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The players connected to the server, in order of joining. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new HashMap<>();

    /**
     * maxPlayers is ignored, so nothing limits joins.
     */
    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
    }

    /**
     * Host method (the game's placeNewPlayer without the connection): lists the player, adds it to its
     * level, then posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        synchronized (players) {
            players.add(player);
            playersByUUID.put(player.m_20148_(), player);
        }
        if (player.m_9236_() instanceof ServerLevel level) level.m_8834_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /**
     * respawn(player, keepAllPlayerData): a new player object with the same name and UUID takes the old
     * one's place in the overworld; posts PlayerEvent.Clone (wasDeath unless kept) and PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepAll) {
        ServerLevel level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_6302_(), old.m_20148_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepAll));
        synchronized (players) {
            int i = players.indexOf(old);
            if (i >= 0) players.set(i, fresh); else players.add(fresh);
            playersByUUID.put(fresh.m_20148_(), fresh);
        }
        if (old.m_9236_() instanceof ServerLevel oldLevel) oldLevel.removeEntity(old);
        level.m_8834_(fresh);
        // Always posts endConquered false, where Forge passes keepAll.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }
    /** getPlayerAdvancements: one progress per player UUID, kept across respawn and relog (the game keeps it by UUID). */
    public net.minecraft.server.PlayerAdvancements m_11296_(ServerPlayer player) {
        synchronized (advancements) {
            // The game also rebinds the kept progress to the given player; here it stays with the
            // first player object.
            return advancements.computeIfAbsent(player.m_20148_(), id -> new net.minecraft.server.PlayerAdvancements(player));
        }
    }
    /** remove */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        synchronized (players) {
            players.remove(player);
            playersByUUID.remove(player.m_20148_(), player);
        }
        if (player.m_9236_() instanceof ServerLevel level) level.removeEntity(player);
    }

    public List<ServerPlayer> m_11314_() {
        synchronized (players) { return Collections.unmodifiableList(new ArrayList<>(players)); }
    }
    public List<ServerPlayer> getPlayers() { return m_11314_(); }
    /** getPlayer(UUID) */
    public ServerPlayer m_11259_(UUID id) {
        synchronized (players) { return playersByUUID.get(id); }
    }
    /** broadcastSystemMessage: each player gets the message */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : m_11314_()) p.m_240418_(message, overlay);
    }
}
