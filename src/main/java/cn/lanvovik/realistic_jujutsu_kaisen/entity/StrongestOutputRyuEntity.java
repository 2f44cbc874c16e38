/*
 * Defines a variant of IshigoriRyuEntity that only changes its look: the constructor picks the
 * "strongest_output_ryu" texture, fills the chest, legs and feet slots with fixed clothing items,
 * and puts ItemStack.f_41583_ in the off hand.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class StrongestOutputRyuEntity extends IshigoriRyuEntity {
    /**
     * The spawnEntity argument is ignored and the type always comes from
     * ModEntities.STRONGEST_OUTPUT_RYU, so both constructors run the same setup.
     */
    public StrongestOutputRyuEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        this((EntityType) ModEntities.STRONGEST_OUTPUT_RYU.get(), world);
    }

    public StrongestOutputRyuEntity(EntityType<StrongestOutputRyuEntity> type, Level world) {
        super(type, world);
        this.setTexture("strongest_output_ryu");
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftsModItems.KIMONO_URAUME_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }
}
