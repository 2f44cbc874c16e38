/*
 * Kashimo mob variant that can be owned as a pet, carries a 24-slot inventory and toggles an
 * amber-hostile flag. Pet status, owner and the amber setting live in the entity's persistent
 * data, and the amber flag is mirrored into a synced data value so clients can read it; loading
 * copies the stored flag back into that value. The inventory is saved with explicit slot indices
 * and restored to those slots. A rival-fight goal is added at priority 1 on top of the parent's
 * goals.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.KashimoHajimeEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class KashimoShojoEntity extends KashimoHajimeEntity {

	public static final String PET_KEY = "rjjk_kashimo_shojo_pet";
	public static final String OWNER_KEY = "rjjk_kashimo_shojo_owner";
	public static final String AMBER_ON_KEY = "rjjk_kashimo_shojo_amber_on";
	public static final String OFFERED_KEY = "rjjk_kashimo_shojo_offered";
	public static final String ALLOW_DEATH_KEY = "rjjk_kashimo_shojo_allow_death";

	public static final EntityDataAccessor<Boolean> DATA_AMBER_HOSTILE =
			SynchedEntityData.m_135353_(KashimoShojoEntity.class, EntityDataSerializers.f_135035_);

	public static final int INVENTORY_SIZE = 24;

	private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);

	public KashimoShojoEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
		this(ModEntities.KASHIMO_SHOJO.get(), level);
	}

	public KashimoShojoEntity(EntityType<KashimoShojoEntity> type, Level level) {
		super(type, level);
		// Fresh entities default to amber hostility on, and the loop then strips every held and
		// worn item.
		getPersistentData().m_128379_(AMBER_ON_KEY, true);
		for (EquipmentSlot slot : new EquipmentSlot[]{
				EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
				EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			m_8061_(slot, ItemStack.f_41583_);
		}
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(1, new KashimoRivalFightGoal(this));
	}

	public SimpleContainer getShojoInventory() {
		return inventory;
	}

	public boolean isShojoPet() {
		return getPersistentData().m_128471_(PET_KEY);
	}

	/**
	 * Returns null when no owner is stored or when the stored text is not a valid UUID.
	 */
	public UUID getShojoOwner() {
		String raw = getPersistentData().m_128461_(OWNER_KEY);
		if (raw.isEmpty()) {
			return null;
		}

		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Setting an owner always marks the entity as a pet, even for a null owner, which is stored as
	 * an empty string. It also makes the entity persistent so it does not despawn.
	 */
	public void setShojoOwner(UUID owner) {
		getPersistentData().m_128379_(PET_KEY, true);
		getPersistentData().m_128359_(OWNER_KEY, owner != null ? owner.toString() : "");
		this.m_21530_();
	}

	/**
	 * Reads the synced copy rather than persistent data, so the value is also available on the
	 * client.
	 */
	public boolean isAmberHostileEnabled() {
		return this.m_20088_().m_135370_(DATA_AMBER_HOSTILE);
	}

	public void setAmberHostileEnabled(boolean enabled) {
		getPersistentData().m_128379_(AMBER_ON_KEY, enabled);
		this.m_20088_().m_135381_(DATA_AMBER_HOSTILE, enabled);
	}

	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.m_20088_().m_135372_(DATA_AMBER_HOSTILE, true);
	}

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		if (!this.inventory.m_7983_()) {
			// Each stack keeps its slot: slots 0-5 are the worn equipment, so a packed list
			// (SimpleContainer.createTag) would move them on reload.
			ListTag list = new ListTag();
			for (int i = 0; i < INVENTORY_SIZE; i++) {
				if (this.inventory.m_8020_(i).m_41619_()) continue;
				CompoundTag item = this.inventory.m_8020_(i).m_41739_(new CompoundTag());
				item.m_128344_("Slot", (byte) i);
				list.add(item);
			}
			tag.m_128365_("ShojoInventory", list);
		}
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		if (tag.m_128441_("ShojoInventory")) {
			// 10 = compound tag type
			ListTag list = tag.m_128437_("ShojoInventory", 10);
			this.inventory.m_7797_(list);
			// Lists written with Slot tags are re-placed by index, replacing the packed fill done
			// by fromTag. Each byte slot is masked to 0-255, and any slot of 24 or more is
			// skipped.
			if (!list.isEmpty() && list.m_128728_(0).m_128441_("Slot")) {
				this.inventory.m_6211_();
				for (int i = 0; i < list.size(); i++) {
					int slot = list.m_128728_(i).m_128445_("Slot") & 255;
					if (slot < INVENTORY_SIZE) this.inventory.m_6836_(slot, ItemStack.m_41712_(list.m_128728_(i)));
				}
			}
		}
		// Entities saved without the amber key default to hostile before the synced value is
		// refreshed.
		if (!getPersistentData().m_128441_(AMBER_ON_KEY)) {
			getPersistentData().m_128379_(AMBER_ON_KEY, true);
		}
		this.m_20088_().m_135381_(DATA_AMBER_HOSTILE, getPersistentData().m_128471_(AMBER_ON_KEY));
	}
}
