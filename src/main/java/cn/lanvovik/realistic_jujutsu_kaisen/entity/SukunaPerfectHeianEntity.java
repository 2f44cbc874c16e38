/*
 * Defines a SukunaPerfectEntity variant with its own translated name and a cape in the chest slot.
 * equipCape runs in the constructor and again after the parent's m_6518_, so the chest slot is set
 * at construction and after spawn setup.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraftforge.registries.ForgeRegistries;

public class SukunaPerfectHeianEntity extends SukunaPerfectEntity {
    public SukunaPerfectHeianEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        // spawnEntity is unused; the type always comes from ModEntities.SUKUNA_PERFECT_HEIAN.
        this((EntityType) ModEntities.SUKUNA_PERFECT_HEIAN.get(), world);
    }

    public SukunaPerfectHeianEntity(EntityType<SukunaPerfectHeianEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_perfect_heian"));
        this.equipCape();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent runs first, so calling equipCape afterwards replaces anything it put in
        // CHEST. Its result is returned as is.
        SpawnGroupData result = super.m_6518_(world, difficulty, reason, spawnData, dataTag);
        this.equipCape();
        return result;
    }

    public void equipCape() {
        // The cape is looked up at call time by the id jujutsucrafts:cape_sukuna_chestplate in
        // ForgeRegistries.ITEMS.
        Item cape = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucrafts", "cape_sukuna_chestplate"));
        // If the lookup returns null, CHEST is left empty with ItemStack.f_41583_ instead of
        // failing.
        this.m_8061_(EquipmentSlot.CHEST, cape != null ? new ItemStack(cape) : ItemStack.f_41583_);
        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
    }
}
