/*
 * GojoCursedSpiritEntity subclass with no behaviour of its own, so it keeps the parent's texture;
 * its packet constructor delegates with the GOJO_CURSED_SPIRIT_PERFECT type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class GojoCursedSpiritPerfectEntity extends GojoCursedSpiritEntity {

    public GojoCursedSpiritPerfectEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get(), level);
    }

    public GojoCursedSpiritPerfectEntity(EntityType<GojoCursedSpiritPerfectEntity> type, Level level) {
        // The raw-type double cast lets this type pass where the parent constructor expects its
        // own type parameter; generics are erased, so nothing is checked at runtime.
        super((EntityType<GojoCursedSpiritEntity>) (EntityType) type, level);
    }
}
