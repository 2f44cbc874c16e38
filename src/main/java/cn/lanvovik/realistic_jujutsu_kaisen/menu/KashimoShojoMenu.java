/*
 * Builds a container menu over a KashimoShojoEntity's inventory. The 24 entity slots come first (6
 * equipment, then a 2x9 grid), then 27 player inventory slots and 9 hotbar slots. m_7648_ splits
 * entity and player slots at CONTAINER_SIZE, so the entity slots must stay first. One constructor
 * takes the entity directly; the other reads an int id from the buffer and looks it up in the
 * player's level. If that lookup fails, the slots are backed by a detached SimpleContainer and
 * m_6875_ returns false.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.menu;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 鹿岛少女 (KashimoShojoEntity) 的容器菜单. 槽位布局:
 * <pre>
 * 0-5  : 装备槽
 * 6-23 : 内部背包 2行*9列
 * 24-  : 玩家背包与快捷栏
 * </pre>
 */
public class KashimoShojoMenu extends AbstractContainerMenu {
    /**
     * The size of the entity's shojo inventory. quickMoveStack treats every menu
     * index below 24 as the entity's own slots.
     */
    private static final int CONTAINER_SIZE = KashimoShojoEntity.INVENTORY_SIZE;
    /**
     * First container index of the backpack grid, so the grid covers container indices 6 to 23.
     */
    private static final int EQUIP_SLOTS = 6;
    /**
     * Player slots are added right after the entity slots, so the first player slot's menu index
     * equals CONTAINER_SIZE.
     */
    private static final int PLAYER_INV_START = CONTAINER_SIZE;

    private final KashimoShojoEntity entity;
    /**
     * Stored separately so it still holds the read id when the lookup in the buffer constructor
     * fails and entity is null.
     */
    private final int entityId;

    public KashimoShojoMenu(int windowId, Inventory playerInventory, KashimoShojoEntity entity) {
        super(ModMenus.KASHIMO_SHOJO.get(), windowId);
        this.entity = entity;
        this.entityId = entity.m_19879_();
        addShojoSlots(entity.getShojoInventory());
        addPlayerSlots(playerInventory);
    }

    public KashimoShojoMenu(int windowId, Inventory playerInventory, FriendlyByteBuf data) {
        super(ModMenus.KASHIMO_SHOJO.get(), windowId);
        this.entityId = data.readInt();
        // A missing entity or one of another type leaves entity null. Slots are still laid out
        // against an empty SimpleContainer, so menu indices are the same as with a real entity.
        this.entity = playerInventory.f_35978_.m_9236_().m_6815_(entityId) instanceof KashimoShojoEntity e ? e : null;
        Container container = entity != null ? entity.getShojoInventory() : new SimpleContainer(CONTAINER_SIZE);
        addShojoSlots(container);
        addPlayerSlots(playerInventory);
    }

    /** 鹿岛少女自身 24 格: 上半部分 6 装备 + 下半部分 18 背包. */
    private void addShojoSlots(Container container) {
        // 装备槽横排在第一行
        m_38897_(new Slot(container, 0, 8, 32));
        m_38897_(new Slot(container, 1, 26, 32));
        m_38897_(new Slot(container, 2, 44, 32));
        m_38897_(new Slot(container, 3, 62, 32));
        // Slot 4 jumps to x=98 rather than 80, leaving one slot-width gap between the first four
        // equipment slots and the last two.
        m_38897_(new Slot(container, 4, 98, 32));
        m_38897_(new Slot(container, 5, 116, 32));
        // 内部背包 18 格 2行*9列
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Container index is 6 + row*9 + col; for example, row 1, col 2 is index 17 at
                // x=44, y=118.
                m_38897_(new Slot(container, EQUIP_SLOTS + row * 9 + col, 8 + col * 18, 100 + row * 18));
            }
        }
    }

    /** 玩家自己的包包和快捷栏 */
    private void addPlayerSlots(Inventory playerInventory) {
        int y = 149;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Main inventory uses indices 9 to 35; row 2, col 8 is index 35 at x=152, y=185.
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
            }
        }
        y = 207;
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0 to 8 sit at y=207, four pixels lower than the 203 the main-row
            // spacing would give.
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, y));
        }
    }

    public KashimoShojoEntity getEntity() { return entity; }

    public int getEntityId() { return entityId; }

    @Override
    public boolean m_6875_(Player player) {
        // With no live entity the menu is invalid. Otherwise m_20280_ must be strictly below 64.0.
        if (entity == null || !entity.m_6084_()) return false;
        return player.m_20280_(entity) < 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            // Entity slots go to the player range with m_38903_'s last argument true; player slots
            // go to menu indices 0 to CONTAINER_SIZE with it false. If the move fails, f_41583_ is
            // returned and result is discarded.
            if (index < CONTAINER_SIZE) {
                if (!this.m_38903_(stack, PLAYER_INV_START, this.f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else if (!this.m_38903_(stack, 0, CONTAINER_SIZE, false)) {
                return ItemStack.f_41583_;
            }

            // stack is the slot's own content as reduced by m_38903_, while result is the copy
            // taken before the move. That copy is what the caller gets back.
            if (stack.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return result;
    }
}
