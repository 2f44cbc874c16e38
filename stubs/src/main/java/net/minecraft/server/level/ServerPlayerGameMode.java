// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode: only the members this mod calls.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    @Nullable private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }
    public GameType m_9290_() { return gameModeForPlayer; }
    public boolean m_143473_(GameType type) {
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        // No player-info packet is broadcast here, unlike the game.
        f_9245_.applyGameModeAbilities(type);
        return true;
    }
}
