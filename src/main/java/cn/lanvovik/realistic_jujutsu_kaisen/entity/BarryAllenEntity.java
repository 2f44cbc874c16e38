/*
 * Defines a JujutsuSorcererEntity subclass with the flash texture and a translatable name, keeping
 * the parent's attributes, goals and spawn rules. Its slots are emptied in the constructor and
 * again after the parent's m_6518_.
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

public class BarryAllenEntity extends JujutsuSorcererEntity {
    /**
     * Reads nothing from the packet; the type comes from ModEntities.BARRY_ALLEN.
     */
    public BarryAllenEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.BARRY_ALLEN.get(), world);
    }

    public BarryAllenEntity(EntityType<BarryAllenEntity> type, Level world) {
        super(type, world);
        this.setTexture("flash");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.barry_allen"));
        this.clearEquipment();
    }

    /**
     * Clears every slot without checking for items first.
     */
    private void clearEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0.0F);
        }
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @Nullable SpawnGroupData pSpawnData, @Nullable CompoundTag pDataTag) {
        // Clearing runs after the parent's setup, so anything it left in the slots is removed. The
        // loop repeats clearEquipment inline, and the parent's result is returned unchanged.
        SpawnGroupData result = super.m_6518_(pLevel, pDifficulty, pReason, pSpawnData, pDataTag);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0.0F);
        }
        return result;
    }
}
