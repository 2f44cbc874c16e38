/*
 * Subclasses DagonEntity with the chicxulub_dagon texture and its DATA_form value set to 1 when
 * constructed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class ChicxulubDagonEntity extends DagonEntity {
    public ChicxulubDagonEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.CHICXULUB_DAGON.get(), world);
    }

    public ChicxulubDagonEntity(EntityType<ChicxulubDagonEntity> type, Level world) {
        super(type, world);
        // This is written in the constructor, so every instance starts with form 1 before the
        // texture is set.
        this.m_20088_().m_135381_(DagonEntity.DATA_form, 1);
        this.setTexture("chicxulub_dagon");
    }
}
