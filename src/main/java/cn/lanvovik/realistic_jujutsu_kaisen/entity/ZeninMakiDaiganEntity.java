/*
 * Creates a ZeninMakiCullingGameEntity variant with its own display name, whose off-hand is kept
 * at ItemStack.f_41583_ with m_21409_ given 0. Both the constructor and the m_6518_ override apply
 * this reset, the override doing so after the parent's m_6518_ returns, so an off-hand item set by
 * either parent step does not remain. The packet constructor forwards with the registered
 * ZENIN_MAKI_DAIGAN type.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.ZeninMakiCullingGameEntity;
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

public class ZeninMakiDaiganEntity extends ZeninMakiCullingGameEntity {
    public ZeninMakiDaiganEntity(PlayMessages.SpawnEntity spawnEntity, Level level){
        this(ModEntities.ZENIN_MAKI_DAIGAN.get(),level);
    }

    public ZeninMakiDaiganEntity(EntityType<ZeninMakiDaiganEntity> type, Level level) {
        super(type, level);
        m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.zenin_maki_daigan"));
        // Only the off-hand is changed, so the other slots keep the parent's gear.
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        this.m_21409_(EquipmentSlot.OFFHAND,0);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType spawnReason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag tag) {
        // The parent's result is captured first, so the off-hand reset can run after it and the
        // value is still returned.
        SpawnGroupData result = super.m_6518_(world, difficulty, spawnReason, spawnData, tag);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        this.m_21409_(EquipmentSlot.OFFHAND,0);
        return result;
    }
}
