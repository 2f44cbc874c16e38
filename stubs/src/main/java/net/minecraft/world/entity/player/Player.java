// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> clientMessages = new ArrayList<>();
    private final List<Component> actionBarMessages = new ArrayList<>();
    private net.minecraft.world.entity.HumanoidArm mainArm = net.minecraft.world.entity.HumanoidArm.RIGHT;
    @Override public net.minecraft.world.entity.HumanoidArm m_5737_() { return mainArm; }
    public int f_36078_;
    public int f_36079_;

    /**
     * The game's constructor takes a GameProfile (authlib is not served): here the profile is its
     * name and id. The UUID becomes the entity's UUID.
     */
    public Player(Level level, BlockPos pos, float yRot, String name, UUID id) {
        super(EntityType.f_20532_, level);
        this.name = name;
        this.m_20084_(id);
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1F)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }
    public static AttributeSupplier.Builder createAttributes() { return m_36340_(); }
    @Override protected AttributeSupplier defaultSupplier() { return m_36340_().m_22265_(); }

    /** The player's eye height: 1.62 standing, 1.27 crouching, as in the game. */
    @Override public float m_20192_() { return m_6047_() ? 1.27F : 1.62F; }
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return m_150109_(); }
    public Abilities m_150110_() { return abilities; }
    public Abilities getAbilities() { abilities.syncToMojangFields(); return m_150110_(); }
    public void m_6885_() { abilities.syncToMojangFields(); }
    public void onUpdateAbilities() { abilities.syncFromMojangFields(); m_6885_(); }
    public FoodData m_36324_() { return foodData; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    public boolean m_7500_() { return abilities.f_35937_; }
    @Override public Component m_7755_() { return Component.m_237113_(name); }
    @Override public String m_6302_() { return name; }

    // ---- messages, kept so they can be read back ----
    @Override public void m_213846_(Component message) { systemMessages.add(message); }
    /** sendSystemMessage(message, overlay): an overlay message goes to the action bar. */
    public void m_240418_(Component message, boolean overlay) { if (overlay) actionBarMessages.add(message); else systemMessages.add(message); }
    /**
     * Only recorded here; the game's Player leaves this empty and its client and server subclasses
     * show the message.
     */
    public void m_5661_(Component message, boolean actionBar) { (actionBar ? actionBarMessages : clientMessages).add(message); }
    public void displayClientMessage(Component message, boolean actionBar) { m_5661_(message, actionBar); }
    /** Host method: messages sent with sendSystemMessage, oldest first. */
    public List<Component> getSystemMessages() { return Collections.unmodifiableList(systemMessages); }
    /** Host method: messages sent with displayClientMessage(msg, false) (chat), oldest first. */
    public List<Component> getClientMessages() { return Collections.unmodifiableList(clientMessages); }
    /** Host method: messages sent with displayClientMessage(msg, true) (action bar), oldest first. */
    public List<Component> getActionBarMessages() { return Collections.unmodifiableList(actionBarMessages); }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // A null stack becomes empty here, and no equip sound or equip handling runs, unlike the
        // game's version.
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }
    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) { return m_7197_(stack, false, includeThrowerName); }
    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return m_36176_(stack, includeThrowerName); }
    @Nullable
    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // The randomly flag is ignored and the item gets no motion; the game's drop throws it
        // along the look or at random and leaves adding it to the level to ServerPlayer, while
        // this adds it itself on a server level.
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        e.m_32010_(40);
        if (includeThrowerName) e.m_32052_(m_20148_());
        if (!m_9236_().f_46443_) m_9236_().m_7967_(e);
        return e;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        // This blocks every source; in the game, sources that bypass invulnerability still get
        // through, and damage is scaled by difficulty before the zero check.
        if (abilities.f_35934_) return false;
        if (amount == 0.0F) return false;
        return super.m_6469_(source, amount);
    }
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        cooldowns.m_41518_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); abilities.m_35945_(tag); tag.m_128405_("XpLevel", f_36078_); tag.m_128405_("XpTotal", f_36079_); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); abilities.m_35950_(tag); f_36078_ = tag.m_128451_("XpLevel"); f_36079_ = tag.m_128451_("XpTotal"); }
}
