/*
 * Reuses all NanamiKentoEntity behaviour as a separately registered entity, changing only the
 * texture key it sets after construction.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.NanamiKentoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class NanamiFarewellEntity extends NanamiKentoEntity {

    /**
     * Ignores the spawn message and looks the type up through ModEntities, which must already be
     * registered.
     */
    public NanamiFarewellEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.NANAMI_FAREWELL.get(), level);
    }

    public NanamiFarewellEntity(EntityType<NanamiFarewellEntity> type, Level level) {
        super(type, level);
        setTexture("nanami_farewell");
    }
}
