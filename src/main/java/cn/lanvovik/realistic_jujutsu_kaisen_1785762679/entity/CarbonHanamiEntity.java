/*
 * HanamiEntity variant that only swaps the texture name after the parent constructor runs; the
 * packet constructor ignores the spawn message and builds the entity from the registered
 * CARBON_HANAMI type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class CarbonHanamiEntity extends HanamiEntity {
    public CarbonHanamiEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.CARBON_HANAMI.get(), level);
    }

    public CarbonHanamiEntity(EntityType<CarbonHanamiEntity> type, Level level) {
        super(type, level);
        setTexture("carbon_hanami");
    }
}
