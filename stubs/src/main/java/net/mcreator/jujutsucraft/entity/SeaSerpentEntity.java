// Stand-in for the base mod's net.mcreator.jujutsucraft.entity.SeaSerpentEntity: only the members this mod calls.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class SeaSerpentEntity extends Monster {
    public SeaSerpentEntity(EntityType<? extends SeaSerpentEntity> type, Level world) {
        super(type, world);
    }

    private String texture = "";

    /** The texture name the renderer draws with. */
    public void setTexture(String texture) {
        this.texture = texture;
    }
}
