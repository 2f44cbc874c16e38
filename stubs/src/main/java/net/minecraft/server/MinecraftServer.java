// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: only the members this mod calls.
package net.minecraft.server;

import java.util.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A server: its levels by dimension key (overworld, nether and end at start; the host adds others),
 * player list, game rules, scoreboard, advancements and tick count.
 */
public class MinecraftServer {
    private static final Set<ResourceKey<Level>> DATA_DIMENSIONS = new LinkedHashSet<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameRules gameRules = new GameRules();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private boolean running = true;

    /** Starts the server as Forge's does: about-to-start hook, levels (LevelEvent.Load each), then RegisterCommandsEvent. */
    public MinecraftServer() {
        Bootstrap.m_135870_();
        ServerLifecycleHooks.handleServerAboutToStart(this);
        this.playerList = new PlayerList(this, 8);
        createLevel(Level.f_46428_);
        createLevel(Level.f_46429_);
        createLevel(Level.f_46430_);
        List<ResourceKey<Level>> extra;
        synchronized (DATA_DIMENSIONS) { extra = new ArrayList<>(DATA_DIMENSIONS); }
        for (ResourceKey<Level> k : extra) createLevel(k);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    /**
     * Host method: a dimension that a data pack defines (data/<ns>/dimension/<path>.json, e.g. the base
     * mod's); servers made afterwards get a level for it, and so does the running server.
     */
    public static void registerDimension(ResourceKey<Level> dimension) {
        synchronized (DATA_DIMENSIONS) { DATA_DIMENSIONS.add(dimension); }
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        if (running != null) running.createLevel(dimension);
    }

    /** Host method: makes (or answers the existing) level for a dimension key. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        ServerLevel level;
        synchronized (levels) {
            level = levels.get(dimension);
            if (level != null) return level;
            level = new ServerLevel(this, dimension);
            levels.put(dimension, level);
        }
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        return level;
    }

    public ServerLevel m_129783_() { return m_129880_(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    /** getLevel: null for a dimension the server does not have */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        synchronized (levels) { return levels.get(dimension); }
    }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return m_129880_(dimension); }
    public Iterable<ServerLevel> m_129785_() {
        // A copy, so a level added during a tick is not ticked until the next one; the game's
        // getAllLevels answers the live view.
        synchronized (levels) { return new ArrayList<>(levels.values()); }
    }
    public Iterable<ServerLevel> getAllLevels() { return m_129785_(); }
    public Set<ResourceKey<Level>> m_129784_() {
        synchronized (levels) { return new LinkedHashSet<>(levels.keySet()); }
    }

    public Commands m_129892_() { return commands; }
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return m_6846_(); }
    public GameRules m_129900_() { return gameRules; }
    public ServerScoreboard m_129896_() { return scoreboard; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public ServerAdvancementManager getAdvancements() { return m_129889_(); }
    public Difficulty m_129910_() { return difficulty; }
    /** Host method: stops the server (isRunning answers false). */
    public void halt() {
        running = false;
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** Host method: one server tick (each level ticks; tick count advances). */
    public void tickServer() {
        // haveTime always answers true in this stub; the game's supplier reports whether the tick
        // has time left.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        tickCount++;
        for (ServerLevel level : m_129785_()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
    }
}
