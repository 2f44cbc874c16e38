/*
 * Defines a JujutsuSorcererEntity subclass with the baishatang texture and no equipment, which
 * fights whoever hurts it but turns down friendly targets. m_6710_ passes every non-null target
 * through isFriendlyTarget. That check treats BaishaTangEntity, BaishaCirnoEntity and
 * BakaCirnoEntity as allies, along with player clones owned by the first two and anything whose
 * OWNER_UUID matches this entity. Equipment is cleared in the constructor and again after the
 * parent's m_6518_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.JujutsuSorcererEntity;
import net.mcreator.jujutsucrafts.entity.PlayerCloneEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.network.PlayMessages;

import org.jetbrains.annotations.Nullable;

public class BaishaTangEntity extends JujutsuSorcererEntity {
    public BaishaTangEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.BAISHA_TANG.get(), world);
    }

    public BaishaTangEntity(EntityType<BaishaTangEntity> type, Level world) {
        super(type, world);
        this.setTexture("baishatang");
        this.m_6593_(Component.m_237115_("entity.realistic_jujutsu_kaisen.baishatang"));
        this.clearEquipment();
    }

    /**
     * Unlike the Cirno classes, this empties every slot without first checking whether it already
     * holds an item.
     */
    private void clearEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0.0F);
        }
    }

    @Override
    protected void m_8099_() {
        // FloatGoal sits last at 7, behind melee at 1, strolling at 5 and looking around at 6,
        // whereas BaishaCirnoEntity puts it at 0.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.2, true));
        this.f_21345_.m_25352_(5, new RandomStrollGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21345_.m_25352_(7, new FloatGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // A null target always reaches super. A friendly target is dropped without calling super,
        // so the call has no effect.
        if (target == null || !this.isFriendlyTarget(target)) {
            super.m_6710_(target);
        }
    }

    private boolean isFriendlyTarget(LivingEntity target) {
        if (target == this) return true;
        if (target instanceof BaishaTangEntity) return true;
        if (target instanceof BaishaCirnoEntity) return true;
        if (target instanceof BakaCirnoEntity) return true;
        // A clone counts as friendly only if its OWNER_UUID parses and resolves on a ServerLevel
        // to a BaishaCirnoEntity or BaishaTangEntity. A clone owned by a BakaCirnoEntity does not
        // count, and on a non-server level the result is false.
        if (target instanceof PlayerCloneEntity clone) {
            String ownerUUID = clone.getPersistentData().m_128461_("OWNER_UUID");
            if (!ownerUUID.isEmpty()) {
                Level level = this.m_9236_();
                if (level instanceof ServerLevel serverLevel) {
                    // UUID.fromString throws IllegalArgumentException on a malformed string; the
                    // exception is swallowed, so the check falls through to false.
                    try {
                        Entity ownerEntity = serverLevel.m_8791_(UUID.fromString(ownerUUID));
                        if (ownerEntity instanceof BaishaCirnoEntity || ownerEntity instanceof BaishaTangEntity) {
                            return true;
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } else {
            // Non-clone targets are friendly when their OWNER_UUID equals this.m_20149_(), so an
            // owner "abc" matched against "abc" gives true. A blank owner falls through to false.
            String targetOwner = target.getPersistentData().m_128461_("OWNER_UUID");
            if (!targetOwner.isEmpty()) {
                String myUUID = this.m_20149_();
                return targetOwner.equals(myUUID);
            }
        }
        return false;
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @Nullable SpawnGroupData pSpawnData, @Nullable CompoundTag pDataTag) {
        // Slots are cleared inline after the parent's setup, which discards anything left in them.
        SpawnGroupData result = super.m_6518_(pLevel, pDifficulty, pReason, pSpawnData, pDataTag);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_8061_(slot, ItemStack.f_41583_);
            this.m_21409_(slot, 0.0F);
        }
        return result;
    }

    @Override
    public boolean m_5545_(LevelAccessor world, MobSpawnType reason) {
        return false;
    }
}
