/*
 * Defines a JujutsuSorcererEntity subclass with low attribute values and only wandering and
 * looking goals, held in a fixed state on every m_8024_ call. Each call rebuilds a resistance
 * effect at RESISTANCE_AMPLIFIER and two cooldown effects whenever they are missing or their
 * duration is not -1, then strips its equipment. Only the first call runs the KEY_INIT block.
 * m_7327_ returns false and no target goals are registered.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.network.PlayMessages;

public class BakaCirnoEntity extends JujutsuSorcererEntity {
    /**
     * 抗性效果的放大等级（4 即抗性 V）。
     */
    public static final int RESISTANCE_AMPLIFIER = 4;
    /**
     * This key is separate from BaishaCirnoEntity's, so each type tracks its own first run.
     */
    private static final String KEY_INIT = "rjjk_baka_cirno_init";

    public BakaCirnoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.BAKA_CIRNO.get(), world);
    }

    public BakaCirnoEntity(EntityType<BakaCirnoEntity> type, Level world) {
        super(type, world);
        this.setTexture("baka_cirno");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.baka_cirno"));
        this.clearEquipment();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides three base values (20.0, 1.0, 0.0). Unlike BaishaCirnoEntity, it leaves
        // f_22277_ at the parent's value.
        return JujutsuSorcererEntity.createAttributes()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    @Override
    protected void m_8099_() {
        // No target selector goals are added, so nothing here makes it pick a target.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new RandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(3, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8024_() {
        CompoundTag tag = getPersistentData();
        if (!tag.m_128471_(KEY_INIT)) {
            tag.m_128379_(KEY_INIT, true);
            // 新召唤体初始生命值拉满
            this.m_21153_(this.m_21233_());
        }
        // The effect checks run before equipment clearing on every call, and each one rebuilds its
        // effect only when the current one differs.
        ensureResistance();
        ensurePermanentCooldowns();
        clearEquipment();
        this.m_6210_();
    }

    @Override
    public boolean m_7327_(Entity pEntity) {
        // Returns false for any entity passed in, without calling super.
        return false;
    }

    private void ensureResistance() {
        MobEffectInstance current = this.m_21124_(MobEffects.f_19606_);
        // The effect is rebuilt if it is absent, at another amplifier, or has a duration other
        // than -1; an instance at amplifier 4 with duration 200 is replaced. The flags are ambient
        // false, visible false and show icon true.
        if (current == null || current.m_19564_() != RESISTANCE_AMPLIFIER || current.m_19557_() != -1) {
            this.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, RESISTANCE_AMPLIFIER,
                    false, false, true), null);
        }
    }

    /**
     * 保持两个冷却效果为永久（持续时间 -1）。
     */
    private void ensurePermanentCooldowns() {
        maintain(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        maintain(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
    }

    private void maintain(MobEffect effect) {
        MobEffectInstance current = this.m_21124_(effect);
        // Only the duration is checked here, so a cooldown at a different amplifier but with
        // duration -1 is left as it is.
        if (current == null || current.m_19557_() != -1) {
            this.m_147215_(new MobEffectInstance(effect, -1, 0, false, false, true), null);
        }
    }

    public void clearEquipment() {
        // Lists the six slots explicitly instead of calling EquipmentSlot.values(), and skips
        // slots that are already empty.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!this.m_6844_(slot).m_41619_()) {
                this.m_8061_(slot, ItemStack.f_41583_);
                this.m_21409_(slot, 0.0F);
            }
        }
    }

    public boolean m_5545_(LevelAccessor world, MobSpawnType reason) {
        return false;
    }
}
