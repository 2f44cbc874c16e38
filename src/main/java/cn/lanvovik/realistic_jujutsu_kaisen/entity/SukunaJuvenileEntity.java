/*
 * Defines a SukunaEntity variant with its own translated name. Its chest slot is emptied in the
 * constructor after the parent constructor has run.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.SukunaEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

/**
 * Juvenile Sukuna, extending SukunaEntity.
 */
public class SukunaJuvenileEntity extends SukunaEntity {

    public SukunaJuvenileEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        // spawnEntity is unused; the type comes from ModEntities.SUKUNA_JUVENILE.
        this((EntityType) ModEntities.SUKUNA_JUVENILE.get(), world);
    }

    public SukunaJuvenileEntity(EntityType<SukunaJuvenileEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_juvenile"));
        // Juvenile body: no chest armor
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        // m_21409_ also gets 0.0F for CHEST, right after the slot is set to f_41583_.
        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
    }
}
