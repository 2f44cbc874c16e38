/*
 * Gojo variant with its own texture, a translatable custom name and no equipment at all. The
 * texture and the clearing are applied in the constructor and again after the parent's spawn
 * finalization, because that later step could equip the entity or change its texture.
 * clearEquipment empties all six slots and zeroes their drop chances.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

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

/**
 * 使用 gojo_satoru_unsealed 贴图、不带任何装备（空手战）的 Gojo Satoru 变体。
 */
public class GojoSatoruUnsealedEntity extends GojoSatoruEntity {

    public GojoSatoruUnsealedEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.GOJO_SATORU_UNSEALED.get(), level);
    }

    public GojoSatoruUnsealedEntity(EntityType<GojoSatoruUnsealedEntity> type, Level level) {
        super(type, level);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen_1785762679.gojo_satoru_unsealed"));
        setTexture("gojo_satoru_unsealed");
        clearEquipment();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent runs first, then these overrides, so nothing it sets survives; the parent's
        // result is returned unchanged.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // 重新应用贴图，并清空制服/蒙眼等全部装备
        setTexture("gojo_satoru_unsealed");
        clearEquipment();
        return result;
    }

    /**
     * Unlike the movie-zero variant, this empties every slot unconditionally, so it also discards
     * any gear placed before spawn finalization. The zero drop chances stay on the slots
     * afterwards.
     */
    private void clearEquipment() {
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // 装备不掉落
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            this.m_21409_(slot, 0.0F);
        }
    }
}
