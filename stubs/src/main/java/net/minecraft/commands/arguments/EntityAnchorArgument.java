// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityAnchorArgument: only the members this mod calls.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");

        private final String name;

        Anchor(String name) { this.name = name; }

        /** apply: the anchor's position on the entity. */
        public Vec3 m_90377_(Entity e) {
            return this == FEET ? e.m_20182_() : new Vec3(e.m_20185_(), e.m_20188_(), e.m_20189_());
        }
    }
}
