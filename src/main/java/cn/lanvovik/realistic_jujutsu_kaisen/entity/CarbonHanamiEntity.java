/*
 * Subclasses HanamiEntity, changing only the texture to carbon_hanami. The packet constructor
 * ignores the packet and uses the type from ModEntities.CARBON_HANAMI.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class CarbonHanamiEntity extends HanamiEntity {
    public CarbonHanamiEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.CARBON_HANAMI.get(), world);
    }

    public CarbonHanamiEntity(EntityType<CarbonHanamiEntity> type, Level world) {
        super(type, world);
        this.setTexture("carbon_hanami");
    }
}
