/*
 * Kashimo entity variant with a 24-slot inventory, an optional pet owner and an amber-hostility
 * switch. The owner and flags live as string and boolean keys in the Forge persistent data, and
 * the switch is mirrored into a synced data value so clients can read it. The inventory is written
 * under its own save-tag key only when it is non-empty and read back on load. After loading, the
 * synced switch is rebuilt from persistent data.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity;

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

/**
 * 少女形态的鹿紫云一：带私有背包、宠物主人记录与可切换的琥珀敌对状态。
 */
public class KashimoShojoEntity extends KashimoHajimeEntity {

    public static final String PET_KEY = "rjjk_kashimo_shojo_pet";
    public static final String OWNER_KEY = "rjjk_kashimo_shojo_owner";
    public static final String AMBER_ON_KEY = "rjjk_kashimo_shojo_amber_on";
    public static final String OFFERED_KEY = "rjjk_kashimo_shojo_offered";
    /** 允许死亡的标记 */
    public static final String ALLOW_DEATH_KEY = "rjjk_kashimo_shojo_allow_death";

    /** 琥珀敌对状态的同步数据，持久值存于 persistent data */
    public static final EntityDataAccessor<Boolean> DATA_AMBER_HOSTILE =
            SynchedEntityData.m_135353_(KashimoShojoEntity.class, EntityDataSerializers.f_135035_);

    /** 少女私有背包，容量 24 格 */
    public static final int INVENTORY_SIZE = 24;
    /**
     * Owned by the entity and handed out by reference through getShojoInventory, so callers edit
     * it in place; it is persisted only through the save and load methods below.
     */
    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);

    public KashimoShojoEntity(PlayMessages.SpawnEntity spawnEntity, Level level) {
        this(ModEntities.KASHIMO_SHOJO.get(), level);
    }

    public KashimoShojoEntity(EntityType<KashimoShojoEntity> type, Level level) {
        super(type, level);
        // 默认开启琥珀敌对
        this.getPersistentData().m_128379_(AMBER_ON_KEY, true);
        // 清空全部装备槽
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            this.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    public SimpleContainer getShojoInventory() {
        return inventory;
    }

    public boolean isShojoPet() {
        return this.getPersistentData().m_128471_(PET_KEY);
    }

    /**
     * An empty or unparsable stored string gives null rather than an exception, so callers must
     * handle a missing owner.
     */
    public UUID getShojoOwner() {
        String raw = this.getPersistentData().m_128461_(OWNER_KEY);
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
     * Always marks the entity as a pet, even for a null owner, which is stored as an empty string
     * and read back as null. It also marks the entity as persistence-required so it is not
     * despawned.
     */
    public void setShojoOwner(UUID owner) {
        this.getPersistentData().m_128379_(PET_KEY, true);
        this.getPersistentData().m_128359_(OWNER_KEY, owner != null ? owner.toString() : "");
        this.m_21530_();
    }

    /**
     * Reads the synced value rather than persistent data, so it gives the same answer on the
     * client, which receives synced values.
     */
    public boolean isAmberHostileEnabled() {
        return this.m_20088_().m_135370_(DATA_AMBER_HOSTILE);
    }

    /**
     * Writes both copies so the saved value and the synced value agree; setting only one would be
     * lost on reload or not seen by clients.
     */
    public void setAmberHostileEnabled(boolean enabled) {
        this.getPersistentData().m_128379_(AMBER_ON_KEY, enabled);
        this.m_20088_().m_135381_(DATA_AMBER_HOSTILE, enabled);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The default of true matches the constructor and load defaults, so a new entity reads as
        // hostile before anything is saved.
        this.m_20088_().m_135372_(DATA_AMBER_HOSTILE, true);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // An empty inventory writes no key, and loading then leaves the inventory as it was
        // constructed.
        if (!this.inventory.m_7983_()) {
            tag.m_128365_("ShojoInventory", this.inventory.m_7927_());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("ShojoInventory")) {
            // Type 10 selects compound entries, which is the form the container wrote its stacks
            // in.
            ListTag list = tag.m_128437_("ShojoInventory", 10);
            this.inventory.m_7797_(list);
        }
        // 琥珀开关存于 persistent data 中，缺失时才恢复默认值
        if (!this.getPersistentData().m_128441_(AMBER_ON_KEY)) {
            this.getPersistentData().m_128379_(AMBER_ON_KEY, true);
        }
        // Runs after super has read the saved data, so the synced value follows what was saved: a
        // saved false stays false, while data lacking the key becomes true.
        this.m_20088_().m_135381_(DATA_AMBER_HOSTILE, this.getPersistentData().m_128471_(AMBER_ON_KEY));
    }
}
