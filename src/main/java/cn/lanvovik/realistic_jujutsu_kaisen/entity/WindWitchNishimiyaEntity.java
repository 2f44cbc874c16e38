/*
 * Defines a NishimiyaMomoEntity variant with its own texture. After the parent constructor runs,
 * the six listed equipment slots are set to ItemStack.f_41583_, which replaces any gear the parent
 * assigned. The packet constructor forwards to the typed one with the registered
 * WIND_WITCH_NISHIMIYA type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.NishimiyaMomoEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class WindWitchNishimiyaEntity extends NishimiyaMomoEntity {
    public WindWitchNishimiyaEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.WIND_WITCH_NISHIMIYA.get(), world);
    }

    public WindWitchNishimiyaEntity(EntityType<WindWitchNishimiyaEntity> type, Level world) {
        super(type, world);
        setTexture("wind_witch_nishimiya");
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.HEAD,    ItemStack.f_41583_);
        m_8061_(EquipmentSlot.CHEST,   ItemStack.f_41583_);
        m_8061_(EquipmentSlot.LEGS,    ItemStack.f_41583_);
        m_8061_(EquipmentSlot.FEET,    ItemStack.f_41583_);
    }
    @Override
    public boolean m_5545_(LevelAccessor world, MobSpawnType reason) {
        return super.m_5545_(world, reason);
    }
}
