// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerScoreboard: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard (teams live in Scoreboard; nothing is sent to clients here). */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) { this.server = server; }

}
