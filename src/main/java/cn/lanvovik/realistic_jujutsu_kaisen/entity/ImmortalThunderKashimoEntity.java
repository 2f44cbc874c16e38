/*
 * Kashimo variant that equips a Sukuna-Fushiguro chestplate and Zenin leggings when constructed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class ImmortalThunderKashimoEntity extends KashimoHajimeEntity {

    public ImmortalThunderKashimoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.IMMORTAL_THUNDER_KASHIMO.get(), world);
    }

    public ImmortalThunderKashimoEntity(EntityType<ImmortalThunderKashimoEntity> type, Level world) {
        super(type, world);
        applyRequiredEquipment();
    }

    /**
     * Public, so it can be called again to restore the pair; it sets only chest and legs, leaving
     * other slots and all drop chances as inherited, and this class does not reapply it after
     * spawn finalisation.
     */
    public void applyRequiredEquipment() {
        m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_SUKUNA_FUSHIGURO_CHESTPLATE.get()));
        m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
    }
}
