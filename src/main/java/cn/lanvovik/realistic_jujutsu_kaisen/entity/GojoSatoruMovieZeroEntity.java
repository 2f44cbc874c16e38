/*
 * Gojo Satoru variant with a translated name that enforces a fixed look: blindfold, Gojo uniform
 * top and leggings, Zenin boots, and both hands empty. applyFixedEquipment runs at construction
 * and again after the inherited spawn finalisation, and setSlotIfNot replaces a slot only when it
 * holds a different item, so repeated calls leave matching items in place.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class GojoSatoruMovieZeroEntity extends GojoSatoruEntity {
    public GojoSatoruMovieZeroEntity(PlayMessages.SpawnEntity pkt, Level world) {
        this(ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), world);
    }

    public GojoSatoruMovieZeroEntity(EntityType<GojoSatoruMovieZeroEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.gojo_satoru_movie_zero"));
        applyFixedEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        applyFixedEquipment();
        return data;
    }

    public void applyFixedEquipment() {
        setSlotIfNot(EquipmentSlot.HEAD, JujutsucraftModItems.BLINDFOLD_BANDAGE_HELMET.get());
        setSlotIfNot(EquipmentSlot.CHEST, JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE.get());
        setSlotIfNot(EquipmentSlot.LEGS, JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS.get());
        setSlotIfNot(EquipmentSlot.FEET, JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get());
        // Hands are cleared only when occupied, skipping a slot write on an already empty hand.
        if (!m_21205_().m_41619_()) m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        if (!m_21206_().m_41619_()) m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // All six slots get a zero drop chance, the emptied hands included, so the forced items
        // are not dropped on death.
        for (EquipmentSlot s : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            m_21409_(s, 0.0F);
        }
    }

    private void setSlotIfNot(EquipmentSlot slot, Item item) {
        // Compares only the item type, so a matching item with other stack data or count is kept;
        // any other item, or an empty slot, gets a fresh single stack.
        if (this.m_6844_(slot).m_41720_() != item) {
            this.m_8061_(slot, new ItemStack(item));
        }
    }
}
