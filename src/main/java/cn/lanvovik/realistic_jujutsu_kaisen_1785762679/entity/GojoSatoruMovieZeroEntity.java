/*
 * Gojo variant with a fixed outfit, empty hands and a translatable custom name.
 * applyFixedEquipment runs once in the constructor and again after the parent's spawn
 * finalization, because that step may hand out gear of its own. Each pass fills the four armour
 * slots only when they hold a different item, empties both hands, and sets every slot's drop
 * chance to zero.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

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

/**
 * 继承 {@link GojoSatoruEntity}，固定头/胸/腿/脚装备，且禁止装备任何手持物品（空手战）。
 */
public class GojoSatoruMovieZeroEntity extends GojoSatoruEntity {

    public GojoSatoruMovieZeroEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), level);
    }

    public GojoSatoruMovieZeroEntity(EntityType<GojoSatoruMovieZeroEntity> type, Level level) {
        super(type, level);
        // 设置自定义显示名
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen_1785762679.gojo_satoru_movie_zero"));
        applyFixedEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent runs first so anything it equips is overwritten afterwards; its result is
        // passed through unchanged.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        applyFixedEquipment();
        return result;
    }

    /**
     * Public, so other code can impose the outfit again at any time. Repeated calls are harmless
     * because armour that already matches is left in place.
     */
    public void applyFixedEquipment() {
        setSlotIfNot(EquipmentSlot.HEAD, JujutsucraftModItems.BLINDFOLD_BANDAGE_HELMET.get());
        setSlotIfNot(EquipmentSlot.CHEST, JujutsucraftModItems.UNIFORM_GOJO_CHESTPLATE.get());
        setSlotIfNot(EquipmentSlot.LEGS, JujutsucraftModItems.UNIFORM_GOJO_LEGGINGS.get());
        setSlotIfNot(EquipmentSlot.FEET, JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get());
        // 禁止任何手持武器/副手
        if (!this.m_21205_().m_41619_()) {
            this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
        if (!this.m_21206_().m_41619_()) {
            this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
        // 装备不掉落
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            this.m_21409_(slot, 0.0F);
        }
    }

    /**
     * Compares only the item, so a matching stack keeps its existing stack data. Any other item,
     * or an empty slot, is replaced by a new one-item stack.
     */
    private void setSlotIfNot(EquipmentSlot slot, Item item) {
        if (this.m_6844_(slot).m_41720_() != item) {
            this.m_8061_(slot, new ItemStack(item));
        }
    }
}
