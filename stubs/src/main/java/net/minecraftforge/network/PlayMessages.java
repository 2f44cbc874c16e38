// Stand-in for Forge 1.20.1's net.minecraftforge.network.PlayMessages: only the members this mod calls.
package net.minecraftforge.network;

import net.minecraft.world.entity.Entity;

public class PlayMessages {
    /** The packet that spawns a modded entity on the client; entity classes take it in their client constructor. */
    public static class SpawnEntity {
        /**
         * Holds only the entity; Forge's packet also carries its type, position and motion.
         */
        private final Entity entity;

        public SpawnEntity(Entity entity) {
            this.entity = entity;
        }

    }
}
