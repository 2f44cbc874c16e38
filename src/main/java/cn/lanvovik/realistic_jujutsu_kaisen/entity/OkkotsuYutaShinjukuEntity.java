/*
 * Gives the inherited OkkotsuYutaCullingGameEntity behaviour its own registered type and sets a
 * custom name component from a key string during construction.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class OkkotsuYutaShinjukuEntity extends OkkotsuYutaCullingGameEntity {

    public OkkotsuYutaShinjukuEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.OKKOTSU_YUTA_SHINJUKU.get(), level);
    }

    public OkkotsuYutaShinjukuEntity(EntityType<OkkotsuYutaShinjukuEntity> type, Level level) {
        super(type, level);
        // The key ends in the registry id okkotsu_yuta_shinjuku. Renaming that id in ModEntities
        // does not update this string.
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.okkotsu_yuta_shinjuku"));
    }
}
