/*
 * Variant of the Shinjuku Itadori entity with its own translatable name. It forces the
 * itadori_yuji_shinjuku texture and empty hands, and leaves the armour slots to the parent. Both
 * steps run in the constructor and again after the parent's spawn finalization, so anything that
 * step sets on the texture or hands is overridden.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.ItadoriYujiShinjukuEntity;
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
 * 继承 ItadoriYujiShinjukuEntity，强制使用 itadori_yuji_shinjuku 贴图，并清空主/副手。
 */
public class ItadoriYujiEndingEntity extends ItadoriYujiShinjukuEntity {

    public ItadoriYujiEndingEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.ITADORI_YUJI_ENDING.get(), level);
    }

    public ItadoriYujiEndingEntity(EntityType<ItadoriYujiEndingEntity> type, Level level) {
        super(type, level);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen_1785762679.itadori_yuji_ending"));
        // 新宿虎杖贴图
        setTexture("itadori_yuji_shinjuku");
        clearHands();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent runs first so its texture and held items are replaced afterwards; its return
        // value is passed through unchanged.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        setTexture("itadori_yuji_shinjuku");
        clearHands();
        return result;
    }

    /**
     * Empties both hands and zeroes their drop chances; armour slots and their drop chances are
     * left as they are.
     */
    private void clearHands() {
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        this.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        this.m_21409_(EquipmentSlot.OFFHAND, 0.0F);
    }
}
