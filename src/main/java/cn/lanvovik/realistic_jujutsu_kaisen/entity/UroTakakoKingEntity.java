/*
 * Makes an UroTakakoEntity variant whose only changes are two boolean overrides with fixed
 * answers. Construction is the parent's, reached through the registered URO_TAKAKO_KING type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.UroTakakoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class UroTakakoKingEntity extends UroTakakoEntity {
    public UroTakakoKingEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.URO_TAKAKO_KING.get(), world);
    }

    public UroTakakoKingEntity(EntityType<UroTakakoKingEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public boolean m_8023_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
