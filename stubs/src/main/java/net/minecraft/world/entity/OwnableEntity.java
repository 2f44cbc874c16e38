// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable UUID m_21805_();

    /** The owner found among the entities of this entity's level by its UUID. */
    @Nullable default LivingEntity m_269323_() {
        UUID id = m_21805_();
        if (id == null || !(this instanceof Entity self) || self.m_9236_() == null) return null;
        // Any entity can match here, while the game's default looks up only players.
        Entity found = self.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl ? sl.m_8791_(id) : null;
        if (found == null) for (net.minecraft.world.entity.player.Player p : self.m_9236_().m_6907_()) if (id.equals(p.m_20148_())) found = p;
        return found instanceof LivingEntity le ? le : null;
    }
}
