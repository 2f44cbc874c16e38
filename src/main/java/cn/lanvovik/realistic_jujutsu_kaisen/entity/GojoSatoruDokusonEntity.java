/*
 * Gojo Satoru variant with a translated custom name, its own texture and a fixed outfit: empty
 * head, decisive-battle chestplate and leggings. Texture and outfit are applied in the constructor
 * and again after the inherited spawn finalisation, so whatever that step equips or retextures is
 * overwritten.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class GojoSatoruDokusonEntity extends GojoSatoruEntity {
    private static final String TEXTURE = "gojo_dokuson";

    public GojoSatoruDokusonEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.GOJO_SATORU_DOKUSON.get(), world);
    }

    public GojoSatoruDokusonEntity(EntityType<GojoSatoruDokusonEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.gojo_satoru_dokuson"));
        this.setTexture(TEXTURE);
        this.equipDecisiveBattleOutfit();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The parent runs first and its spawn data is returned unchanged; the overrides after it
        // are what make the outfit hold for spawns that go through finalisation.
        SpawnGroupData result = super.m_6518_(level, difficulty, spawnType, spawnData, dataTag);
        this.setTexture(TEXTURE);
        this.equipDecisiveBattleOutfit();
        return result;
    }

    /** 决战服：三件（头/胸/腿） */
    public void equipDecisiveBattleOutfit() {
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
        // Zero drop chance on the three slots, so these items are not dropped on death.
        this.m_21409_(EquipmentSlot.HEAD, 0.0F);
        this.m_21409_(EquipmentSlot.CHEST, 0.0F);
        this.m_21409_(EquipmentSlot.LEGS, 0.0F);
    }
}
