// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.EntityTeleportEvent: only the members this mod calls.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted before an entity teleports to a target position; canceling stops the teleport. */
@Cancelable
public class EntityTeleportEvent extends EntityEvent {

    public EntityTeleportEvent(Entity entity, double targetX, double targetY, double targetZ) {
        // The target coordinates are dropped, where Forge keeps them.
        super(entity);
    }

}
