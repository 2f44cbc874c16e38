/*
 * Sorcerer-based entity with the haifu texture and a translated name that carries no equipment.
 * Every equipment slot is emptied with a zero drop chance at construction and again after the
 * inherited spawn finalisation, which overrides whatever gear the parent assigns.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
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

import org.jetbrains.annotations.Nullable;

public class HaifuEntity extends JujutsuSorcererEntity {

    public HaifuEntity(PlayMessages.SpawnEntity pkt, Level level) {
        this(ModEntities.HAIFU.get(), level);
    }

    public HaifuEntity(EntityType<HaifuEntity> type, Level level) {
        super(type, level);
        this.setTexture("haifu");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.haifu"));
        clearEquipment();
    }

    private void clearEquipment() {
        // Iterates EquipmentSlot.values(), so every slot the enum defines is covered, not only
        // armour and hands.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            this.m_8061_(s, ItemStack.f_41583_);
            m_21409_(s, 0.0f);
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, spawnType, spawnData, dataTag);
        // Repeats the constructor's clearing loop inline, so equipment chosen by the parent's
        // finalisation does not survive.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            this.m_8061_(s, ItemStack.f_41583_);
            this.m_21409_(s, 0.0F);
        }
        return data;
    }
}
