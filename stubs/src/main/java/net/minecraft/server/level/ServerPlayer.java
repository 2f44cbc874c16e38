// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer: only the members this mod calls.
package net.minecraft.server.level;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode f_8941_;
    private final PlayerAdvancements advancements;
    @Nullable private Entity camera;

    /** The game's constructor takes a GameProfile (authlib is not served): here its name and id. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID id) {
        super(level, BlockPos.f_121853_, 0.0F, name, id);
        this.f_8924_ = this.server = server;
        this.f_8906_ = this.connection = new ServerGamePacketListenerImpl(server, this);
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.advancements = server.m_6846_().m_11296_(this); // kept per player by the player list, as in the game
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }
    public PlayerAdvancements m_8960_() { return advancements; }
    public PlayerAdvancements getAdvancements() { return m_8960_(); }
    /**
     * Unlike the game, which sends a camera packet and moves the player to the target, this only
     * stores the entity.
     */
    public void m_9213_(@Nullable Entity e) { camera = e == null ? this : e; }
    public boolean m_143403_(GameType type) { return f_8941_.m_143473_(type); }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    /** Host method: the abilities a game mode gives (the game's GameType.updatePlayerAbilities). */
    void applyGameModeAbilities(GameType type) {
        Abilities a = m_150110_();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        a.f_35936_ = creative || spectator;
        a.f_35937_ = creative;
        a.f_35934_ = creative || spectator;
        if (spectator) a.f_35935_ = true; else if (!creative) a.f_35935_ = false;
        a.f_146793_ = type == GameType.SURVIVAL || creative;
        m_6885_();
    }
}
