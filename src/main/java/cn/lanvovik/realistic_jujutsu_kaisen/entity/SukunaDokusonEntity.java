/*
 * Defines a SukunaPerfectEntity variant with its own translated name and a wheel helmet in the
 * head slot. equipWheelHelmet sets the helmet in the constructor and again after the parent's
 * spawn setup in m_6518_, so the head slot holds it at both points.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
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

public class SukunaDokusonEntity extends SukunaPerfectEntity {
    public SukunaDokusonEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        // Delegates with ModEntities.SUKUNA_DOKUSON as the type; spawnEntity itself is never read.
        this((EntityType) ModEntities.SUKUNA_DOKUSON.get(), world);
    }

    public SukunaDokusonEntity(EntityType<SukunaDokusonEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_dokuson"));
        this.equipWheelHelmet();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // super.m_6518_ runs first and equipWheelHelmet runs after it, so anything the parent puts
        // in HEAD during that call is replaced. The parent's result is returned unchanged.
        SpawnGroupData result = super.m_6518_(world, difficulty, reason, spawnData, dataTag);
        this.equipWheelHelmet();
        return result;
    }

    public void equipWheelHelmet() {
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
        this.m_21409_(EquipmentSlot.HEAD, 0.0F);
    }
}
