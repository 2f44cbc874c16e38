// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Mob: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

public class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    @Nullable private LivingEntity target;
    private boolean noAi, persistenceRequired, leftHanded;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_); }
    @Override protected AttributeSupplier defaultSupplier() { return m_21552_().m_22265_(); }
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    protected void m_8099_() { }

    @Nullable public LivingEntity m_5448_() { return target; }
    @Nullable public LivingEntity getTarget() { return m_5448_(); }
    public void m_6710_(@Nullable LivingEntity target) { this.target = target; }
    /** The game's setTarget (the mod's mixin names it). */
    public void setTarget(@Nullable LivingEntity target) { m_6710_(target); }
    public void m_21557_(boolean b) { noAi = b; }
    /** The game's setNoAi (the mod's mixin names it). */
    public void setNoAi(boolean b) { m_21557_(b); }
    public boolean m_21525_() { return noAi; }
    public boolean isNoAi() { return m_21525_(); }
    public void m_21530_() { persistenceRequired = true; }
    public boolean m_8023_() { return false; }
    public boolean m_6785_(double distanceToClosestPlayer) { return true; }
    public void m_21559_(boolean b) { leftHanded = b; }
    public PathNavigation m_21573_() { return f_21344_; }
    public PathNavigation getNavigation() { return m_21573_(); }
    public LookControl m_21563_() { return f_21365_; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    /** Equipment drops as the game's Mob.dropCustomDeathLoot: each slot by its drop chance (default 0.085). */
    @Override
    protected void dropCustomDeathLoot(net.minecraft.world.damagesource.DamageSource source, java.util.List<net.minecraft.world.entity.item.ItemEntity> drops) {
        boolean recentlyHit = f_20889_ > 0;
        // Unlike the game's dropCustomDeathLoot, this has no looting bonus, no vanishing-curse
        // check and no random durability loss for chances up to 1, and it adds stacks to the drops
        // list instead of spawning them.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            net.minecraft.world.item.ItemStack stack = m_6844_(slot);
            Float c = dropChances.get(slot);
            float chance = c == null ? 0.085F : c;
            if (!stack.m_41619_() && (recentlyHit || chance > 1.0F) && m_217043_().m_188501_() < chance) {
                drops.add(new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
                m_8061_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }

    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        // The game also adds a random permanent follow-range bonus modifier here; this stub only
        // rolls left-handedness.
        m_21559_(m_217043_().m_188501_() < 0.05F);
        return spawnData;
    }
    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) { return true; }
    public boolean m_7327_(Entity target) {
        float f = (float) m_21133_(Attributes.f_22281_);
        // This only deals damage; the game's doHurtTarget also adds enchantment damage, knockback
        // and fire aspect.
        boolean hit = target.m_6469_(m_269291_().m_269333_(this), f);
        if (hit) m_21335_(target);
        return hit;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Both selectors tick in full every tick and navigation never ticks, unlike the game's
        // serverAiStep.
        if (!m_9236_().f_46443_ && !noAi && m_6084_()) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
            m_8024_();
            f_21365_.m_8128_();
        }
    }
    protected void m_8024_() { }
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        tag.m_128379_("LeftHanded", leftHanded);
        if (noAi) tag.m_128379_("NoAI", true);
    }
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        leftHanded = tag.m_128471_("LeftHanded");
        noAi = tag.m_128471_("NoAI");
    }
}
