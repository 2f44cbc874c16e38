/*
 * Gojo Satoru variant with a translated name and the gojo_satoru_unsealed texture that is kept
 * completely unequipped. clearEquipment empties the four armour slots and both hands and zeroes
 * their drop chances; it runs in the constructor and again after the inherited spawn finalisation,
 * so any gear or texture that step assigns is undone.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class GojoSatoruUnsealedEntity extends GojoSatoruEntity {

    public GojoSatoruUnsealedEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.GOJO_SATORU_UNSEALED.get(), world);
    }

    public GojoSatoruUnsealedEntity(EntityType<GojoSatoruUnsealedEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.gojo_satoru_unsealed"));
        this.setTexture("gojo_satoru_unsealed");
        clearEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent finalises first so its result can be returned while its equipment choices are
        // discarded below.
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        this.setTexture("gojo_satoru_unsealed");
        clearEquipment();
        return data;
    }

    private void clearEquipment() {
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // With every slot already empty, the zeroed drop chances matter only for items equipped
        // later.
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            m_21409_(s, 0f);
        }
    }
}
