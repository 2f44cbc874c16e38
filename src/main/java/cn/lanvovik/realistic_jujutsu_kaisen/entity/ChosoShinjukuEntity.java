/*
 * Subclasses ChosoEntity with no changes beyond its own entity type. The packet constructor
 * ignores the packet and uses the type from ModEntities.CHOSO_SHINJUKU.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.ChosoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class ChosoShinjukuEntity extends ChosoEntity {
    public ChosoShinjukuEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.CHOSO_SHINJUKU.get(), world);
    }

    public ChosoShinjukuEntity(EntityType<ChosoShinjukuEntity> type, Level world) {
        super(type, world);
    }
}
