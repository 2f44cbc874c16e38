/*
 * Uraume variant built from the registered FUYU_URAUME type that opts out of despawning: it
 * requests custom persistence and declines far-away removal at every distance, while all other
 * behaviour stays inherited.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.UraumeEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class FuyuUraumeEntity extends UraumeEntity {

    public FuyuUraumeEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.FUYU_URAUME.get(), world);
    }

    public FuyuUraumeEntity(EntityType<FuyuUraumeEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public boolean m_8023_() {
        return true;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }
}
