// Stand-in for the base mod's net.mcreator.jujutsucrafts.entity.DaburaKarabaEntity: only the members this mod calls.
package net.mcreator.jujutsucrafts.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class DaburaKarabaEntity extends Monster {
    public DaburaKarabaEntity(EntityType<? extends DaburaKarabaEntity> type, Level world) {
        super(type, world);
    }
}
