/*
 * Defines an ItadoriYujiModuloEntity variant that wears a fixed outfit and holds the same arm item
 * in both hands. The packet constructor forwards with the registered YUJI_DABURA type, so every
 * instance gets this gear when it is constructed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucrafts.entity.ItadoriYujiModuloEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class YujiDaburaEntity extends ItadoriYujiModuloEntity {

    public YujiDaburaEntity(PlayMessages.SpawnEntity packet, Level level){
        this(ModEntities.YUJI_DABURA.get(),level);
    }

    public YujiDaburaEntity(EntityType<YujiDaburaEntity> type, Level level) {
        super(type, level);
        // The feet slot is not touched here, so it keeps whatever the parent constructor assigned.
        m_8061_(EquipmentSlot.HEAD,new ItemStack(JujutsucraftsModItems.CLOTHES_DABURA_HELMET.get()));
        m_8061_(EquipmentSlot.CHEST,new ItemStack(JujutsucraftsModItems.CLOTHES_DABURA_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS,new ItemStack(JujutsucraftsModItems.CLOTHES_DABURA_LEGGINGS.get()));
        m_8061_(EquipmentSlot.MAINHAND,new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
        // Each hand gets its own new ItemStack, so the two hands never share one stack object.
        m_8061_(EquipmentSlot.OFFHAND,new ItemStack(JujutsucraftModItems.ITADORI_ARM.get()));
    }
}
