package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueEmberInsectsProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Molten Spirit: after {@link TechniqueEmberInsectsProcedure} runs, an entity with Molten Spirit unlocked
 * spawns 5 extra ember insects on the first step of the technique.
 *
 * Each extra insect is placed around the caster, gets its owner set via {@link SetRangedAmmoProcedure},
 * faces the caster's direction and is tagged to move right away.
 *
 * <p>Each insect's max health is <b>10 + 2 per Strength amplifier</b> of the caster.
 */
@Mixin(value = TechniqueEmberInsectsProcedure.class, remap = false)
public class MixinTechniqueEmberInsectsProcedure {

	/** Insects added on top of the procedure's own. */
	private static final int EXTRA_INSECTS = 5;

    /** Spawn 5 additional insects on the first step of the technique. */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$moltenEmberInsects(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!SkillUnlockHandler.isMoltenSpiritUnlocked(entity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        CompoundTag data = entity.getPersistentData();
        double cnt1 = data.m_128459_("cnt1");
        double cnt2 = data.m_128459_("cnt2");
        double cnt3 = data.m_128459_("cnt3");
        // Only on the first tick of either stage (cnt2==1 && cnt3==1, or cnt2==2 && cnt1==1).
        boolean firstAimed = cnt2 == 1.0 && cnt3 == 1.0;
        boolean firstCharged = cnt2 == 2.0 && cnt1 == 1.0;
        if (!firstAimed && !firstCharged) return;
        // The caster's Strength amplifier scales each extra insect's HP (10 + 2 per level).
        int amp = 0;
        if (entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_))
            amp = le.m_21124_(MobEffects.f_19600_).m_19564_();
        // For example, Strength amplifier 2 (Strength III) gives 10 + 4 = 14 hp per insect.
        double hp = 10 + amp * 2.0;
        for (int i = 0; i < EXTRA_INSECTS; i++)
            rjjk$spawnInsect(serverLevel, entity, hp);
    }

    /** One additional ember insect at a random offset around the owner, with owner set and the given HP. */
    @Unique
    private static void rjjk$spawnInsect(ServerLevel level, Entity owner, double hp) {
        // Yaw is spread ±45 degrees around the forward direction and pitch is lifted by up to 45
        // degrees, so insects fan out ahead and above.
        double yaw = Math.toRadians(owner.m_146908_() + 90 + Mth.m_216263_(RandomSource.m_216327_(), -45, 45));
        double pitch = Math.toRadians(owner.m_146909_() + Mth.m_216263_(RandomSource.m_216327_(), -45, 0));
        double px = owner.m_20185_() + (Math.cos(yaw) * Math.cos(pitch)) * (1 + owner.m_20205_());
        // The insect starts at the owner's mid-height and is pushed up as pitch gets more negative
        // (looking up).
        double py = owner.m_20186_() + owner.m_20206_() * 0.5 + (Math.sin(pitch) * -1) * (1 + owner.m_20205_());
        double pz = owner.m_20189_() + (Math.sin(yaw) * Math.cos(pitch)) * (1 + owner.m_20205_());
        Entity insect = JujutsucraftModEntities.EMBER_INSECT.get().m_20592_(level, (ItemStack) null, (Player) null,
                BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        if (insect == null) return;
        // This random yaw is overwritten after SetRangedAmmoProcedure; it only affects what that
        // procedure sees.
        insect.m_146922_(level.m_213780_().m_188501_() * 360);
        // Set the owner of the insect.
        SetRangedAmmoProcedure.execute(owner, insect);
        // Face the owner's direction.
        insect.m_146922_(owner.m_146908_());
        insect.m_146926_(owner.m_146909_());
        // HP = 10 base + 2 per Strength amplifier, set on the living insect's MAX_HEALTH.
        if (insect instanceof LivingEntity le) {
            if (le.m_21051_(Attributes.f_22276_) != null)
                le.m_21051_(Attributes.f_22276_).m_22100_(hp);
            // Health is set after max health so it is not clamped to the old maximum.
            le.m_21153_((float) hp);
        }
        // Tag this insect as moving, with cnt1 preset to 9.
        insect.getPersistentData().m_128347_("move", 1);
        // These keys are written before the insect is added to the level, so its first tick
        // already sees them.
        insect.getPersistentData().m_128347_("cnt1", 9);
        insect.getPersistentData().m_128347_("speed", 0.5);
        level.m_7967_(insect);
    }
}
