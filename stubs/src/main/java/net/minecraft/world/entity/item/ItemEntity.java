// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay, age;
    @Nullable private UUID thrower, target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(net.minecraft.world.entity.EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }
    public ItemStack m_32055_() { return item; }
    public ItemStack getItem() { return m_32055_(); }
    public void m_32045_(ItemStack stack) { this.item = stack; }
    public void m_32010_(int delay) { pickupDelay = delay; }
    public void m_32060_() { pickupDelay = 10; }
    public void m_32052_(@Nullable UUID thrower) { this.thrower = thrower; }
    @Nullable public Entity m_19749_() { return null; }
    /**
     * There is no motion, gravity or merging, which the game's tick also does.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) --pickupDelay;
        if (age != Short.MIN_VALUE) ++age;
        // The fixed 6000 differs from Forge, which uses a per-entity lifespan field.
        if (!m_9236_().f_46443_ && (age >= 6000 || item.m_41619_())) m_146870_();
    }
}
