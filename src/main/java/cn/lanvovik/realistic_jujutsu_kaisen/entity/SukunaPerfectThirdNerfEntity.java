/*
 * Defines a SukunaPerfectEntity variant with its own translated name whose constructor clears both
 * hand slots after the parent constructor runs. The class has no other overrides, so nothing later
 * reapplies this.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class SukunaPerfectThirdNerfEntity extends SukunaPerfectEntity {
    public SukunaPerfectThirdNerfEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        this((EntityType) ModEntities.SUKUNA_PERFECT_THIRD_NERF.get(), world);
    }

    public SukunaPerfectThirdNerfEntity(EntityType<SukunaPerfectThirdNerfEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_perfect_third_nerf"));
        // MAINHAND and OFFHAND are both set to ItemStack.f_41583_, replacing whatever the parent
        // constructor placed there.
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // m_21409_ then gets 0.0F for each hand slot.
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
    }
}
