// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer: only the members this mod calls.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/**
 * A player on the client. The game's constructor takes a GameProfile; here its name and id.
 * (playerAnimator's IAnimatedPlayer is mixed in at run time in the game; not here, since the mod tests for it with a pattern.)
 */
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, String name, UUID id) {
        super(level, BlockPos.f_121853_, 0.0F, name, id);
    }
}
