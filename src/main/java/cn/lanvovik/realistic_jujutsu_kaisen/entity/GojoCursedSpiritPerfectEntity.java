/*
 * Extends the cursed-spirit Gojo without changing behaviour, so it keeps the same texture; only
 * the registered type differs.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class GojoCursedSpiritPerfectEntity extends GojoCursedSpiritEntity {

    public GojoCursedSpiritPerfectEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get(), world);
    }

    @SuppressWarnings("unchecked")
    public GojoCursedSpiritPerfectEntity(EntityType<GojoCursedSpiritPerfectEntity> type, Level world) {
        // The cast through a wildcard matches the parent constructor's exact generic parameter; it
        // is unchecked, and the type object itself is passed unchanged.
        super((EntityType<GojoCursedSpiritEntity>) (EntityType<?>) type, world);
    }
}
