/*
 * DagonEntity variant that, once the parent constructor has finished, writes 1 into the synced
 * form value and applies its own texture; the packet constructor delegates with the registered
 * CHICXULUB_DAGON type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class ChicxulubDagonEntity extends DagonEntity {
    public ChicxulubDagonEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.CHICXULUB_DAGON.get(), level);
    }

    public ChicxulubDagonEntity(EntityType<ChicxulubDagonEntity> type, Level level) {
        super(type, level);
        // Start in form 1 by default.
        this.m_20088_().m_135381_(DagonEntity.DATA_form, 1);
        setTexture("chicxulub_dagon");
    }
}
