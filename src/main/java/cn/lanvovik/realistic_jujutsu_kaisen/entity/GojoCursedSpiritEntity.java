/*
 * Gojo Satoru subclass that only swaps in the gojo_cursed_spirit texture at construction; the
 * network spawn constructor builds it from the registered GOJO_CURSED_SPIRIT type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class GojoCursedSpiritEntity extends GojoSatoruEntity {

    public GojoCursedSpiritEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.GOJO_CURSED_SPIRIT.get(), world);
    }

    public GojoCursedSpiritEntity(EntityType<GojoCursedSpiritEntity> type, Level world) {
        super(type, world);
        this.setTexture("gojo_cursed_spirit");
    }
}
