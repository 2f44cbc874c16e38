/*
 * Defines an ending variant of the Itadori mob that reuses the Shinjuku entity's behaviour but
 * uses its own translated name, the shared Shinjuku texture and empty hands. The texture and hand
 * clearing run in the constructor and again after spawn finalization, so anything the parent's
 * spawn setup puts there is overwritten.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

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

public class ItadoriYujiEndingEntity extends ItadoriYujiShinjukuEntity {

	/**
	 * Network spawn constructor; it ignores the packet and delegates with the registered entity
	 * type.
	 */
	public ItadoriYujiEndingEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
		this(ModEntities.ITADORI_YUJI_ENDING.get(), world);
	}

	public ItadoriYujiEndingEntity(EntityType<ItadoriYujiEndingEntity> type, Level world) {
		super(type, world);
		m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.itadori_yuji_ending"));
		setTexture("itadori_yuji_shinjuku");
		clearHands();
	}

	@Override
	public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
		SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
		setTexture("itadori_yuji_shinjuku");
		clearHands();
		return result;
	}

	/**
	 * Empties both hands and sets each hand's drop chance to zero, so nothing held is dropped on
	 * death.
	 */
	private void clearHands() {
		m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
		m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
		m_21409_(EquipmentSlot.MAINHAND, 0f);
		m_21409_(EquipmentSlot.OFFHAND, 0f);
	}
}
