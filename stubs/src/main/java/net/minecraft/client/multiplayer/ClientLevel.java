// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's level: a client-side Level (the host adds the entities the client sees). */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Host: a client overworld. */
    public ClientLevel() {
        this(Level.f_46428_);
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return entities();
    }

}
