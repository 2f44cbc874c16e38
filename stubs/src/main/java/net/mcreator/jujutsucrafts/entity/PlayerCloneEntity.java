// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.PlayerCloneEntity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class PlayerCloneEntity extends TamableAnimal {
    public PlayerCloneEntity(EntityType<? extends PlayerCloneEntity> type, Level world) {
        super(type, world);
    }

    private String texture = "";

    /** The texture name the renderer draws with. */
    public void setTexture(String texture) {
        this.texture = texture;
    }
}
