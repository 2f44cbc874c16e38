/*
 * ChosoEntity subclass that adds no behaviour of its own; it is a separate registered type, and
 * the packet constructor delegates to the typed constructor with CHOSO_SHINJUKU.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class ChosoShinjukuEntity extends ChosoEntity {
    public ChosoShinjukuEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.CHOSO_SHINJUKU.get(), level);
    }

    public ChosoShinjukuEntity(EntityType<ChosoShinjukuEntity> type, Level level) {
        super(type, level);
    }
}
