/*
 * GojoSatoruEntity variant that only changes the texture name; it is also the parent of the
 * perfect variant, which therefore inherits this texture and these constructor steps.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class GojoCursedSpiritEntity extends GojoSatoruEntity {

    public GojoCursedSpiritEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.GOJO_CURSED_SPIRIT.get(), level);
    }

    public GojoCursedSpiritEntity(EntityType<GojoCursedSpiritEntity> type, Level level) {
        super(type, level);
        setTexture("gojo_cursed_spirit");
    }
}
