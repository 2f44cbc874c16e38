/*
 * Defines a JujutsuSorcererEntity subclass with the baka_cirno texture, raised attribute values
 * and a small goal set, and it keeps its equipment empty. clearEquipment runs in the constructor,
 * after the parent's m_6518_, and on every m_8024_ call, so any item put in a slot is removed on
 * the next m_8024_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

import org.jetbrains.annotations.Nullable;

public class BaishaCirnoEntity extends JujutsuSorcererEntity {
    /**
     * Flag kept in Forge persistent data, which is saved with the entity, so the one-time block in
     * m_8024_ does not run again after a reload.
     */
    private static final String KEY_INIT = "rjjk_baisha_cirno_init";

    public BaishaCirnoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.BAISHA_CIRNO.get(), world);
    }

    public BaishaCirnoEntity(EntityType<BaishaCirnoEntity> type, Level world) {
        super(type, world);
        setTexture("baka_cirno");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.baisha_cirno"));
        clearEquipment();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Overrides four base values on top of whatever the parent's builder sets.
        return JujutsuSorcererEntity.createAttributes()
                .m_22268_(Attributes.f_22276_, 2000.0)
                .m_22268_(Attributes.f_22281_, 70.0)
                .m_22268_(Attributes.f_22284_, 50.0)
                .m_22268_(Attributes.f_22277_, 128.0);
    }

    @Override
    protected void m_8099_() {
        // FloatGoal at 0 outranks melee at 1, then looking around at 5. The melee goal uses speed
        // 1.2, and true keeps it chasing a target it cannot see. No stroll goal is added.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
    }

    public void m_8024_() {
        // The flag is written before the health change, so this block runs only once per entity.
        CompoundTag tag = getPersistentData();
        if (!tag.m_128471_(KEY_INIT)) {
            tag.m_128379_(KEY_INIT, true);
            // 新召唤体初始生命值拉满
            m_21153_(m_21233_());
        }
        clearEquipment();
        this.m_6210_();
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @Nullable SpawnGroupData pSpawnData, @Nullable CompoundTag pDataTag) {
        // Clearing after the parent's setup removes whatever it left in the slots, and the
        // parent's result is returned as is.
        SpawnGroupData result = super.m_6518_(pLevel, pDifficulty, pReason, pSpawnData, pDataTag);
        clearEquipment();
        return result;
    }

    /**
     * Touches only non-empty slots, setting each to ItemStack.f_41583_ with 0.0F through m_21409_.
     */
    public void clearEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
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
