/*
 * Defines a JujutsuSorcererEntity variant with its own texture and display name that carries no
 * gear. Every slot in EquipmentSlot.values() is set to ItemStack.f_41583_, with m_21409_ given 0.
 * This runs once in the constructor and again after the parent's m_6518_ returns, so gear added by
 * either parent step is replaced. The packet constructor forwards with the registered YUSUKE type.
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

public class YusukeEntity extends JujutsuSorcererEntity {

    public YusukeEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.YUSUKE.get(), world);
    }

    public YusukeEntity(EntityType<YusukeEntity> type, Level world) {
        super(type, world);
        setTexture("yusuke");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.yusuke"));
        clearEquipment();
    }

    /**
     * Iterates over EquipmentSlot.values(), so hand and armour slots are all covered without
     * naming each one.
     */
    private void clearEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0);
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType spawnReason, @Nullable SpawnGroupData livingdata, @Nullable CompoundTag tag) {
        // The parent runs first and its result is returned unchanged. The loop after it repeats
        // clearEquipment's body, so anything the parent placed during this call is overwritten.
        SpawnGroupData retval = super.m_6518_(world, difficulty, spawnReason, livingdata, tag);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0);
        }
        return retval;
    }
}
