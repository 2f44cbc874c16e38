// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerBossEvent: only the members this mod calls.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;

/** A server boss bar: the players it is shown to, and visibility. */
public class ServerBossEvent extends BossEvent {
    /**
     * Unlike the game's boss bar, this stub sends no packets to players as they are added or
     * removed.
     */
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(Mth.createInsecureUUID(), name, color, overlay);
    }

    /** addPlayer */
    public void m_6543_(ServerPlayer player) { players.add(player); }
    /** removePlayer */
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    /** removeAllPlayers */
    public void m_7706_() { players.clear(); }
    public void removeAllPlayers() { m_7706_(); }
}
