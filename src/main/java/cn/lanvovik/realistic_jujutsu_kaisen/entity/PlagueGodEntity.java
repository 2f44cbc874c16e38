/*
 * Registers the CursedSpiritGrade012Entity behaviour under its own type without changes. Unlike
 * the sibling classes it sets neither a texture nor a name, so everything it shows comes from the
 * parent.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade012Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class PlagueGodEntity extends CursedSpiritGrade012Entity {

    public PlagueGodEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.PLAGUE_GOD.get(), level);
    }

    public PlagueGodEntity(EntityType<PlagueGodEntity> type, Level level) {
        super(type, level);
    }
}
