// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The camera: position and entity, set by the host. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private Entity entity;

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** Host: setPosition */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

}
