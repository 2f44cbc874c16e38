/*
 * Runs after DagonFish1Procedure.execute returns, so the original attack always happens first.
 * Extra spawns need three checks, in this order: the owner is a ChicxulubDagonEntity or
 * SkillUnlockHandler reports Ocean Might, the world is a ServerLevel, and the owner's cnt2 value
 * is at least 1.0. The code then computes one health value and calls the spawn helper four times
 * with it. Each mini gets a random point on a cone around the owner. It is passed to
 * SetRangedAmmoProcedure with the owner, given the computed health, and given the owner's
 * look-based launch vector before it is added to the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.DagonFish1Procedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For Chicxulub Dagon, or an owner with Ocean Might unlocked, Dagon Fish 1 additionally launches
 * four Sea Serpent (Mini) projectiles once cnt2 reaches 1. Each mini's health is derived from the
 * owner's effect amplifier.
 */
@Mixin(value = DagonFish1Procedure.class, remap = false)
public class MixinDagonFish1Procedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$chicxulubFish1(LevelAccessor world, double x, double y, double z, Entity entity,
                                             CallbackInfo ci) {
        if (!(entity instanceof ChicxulubDagonEntity)
                && !SkillUnlockHandler.isOceanMightUnlocked(entity)) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) return;
        // A cnt2 value below 1.0 leaves only the original procedure's effects.
        if (entity.getPersistentData().m_128459_("cnt2") < 1.0) return;
        int extraCount = 4;
        // Computed once before the loop, so all four minis share the same health.
        double targetHp = rjjk$targetHp(entity);
        for (int i = 0; i < extraCount; i++) {
            rjjk$spawnMiniSerpent(serverLevel, entity, targetHp);
        }
    }

    /**
     * Health is (10 + 2 × amplifier) × 3, where the amplifier comes from the owner's
     * MobEffects.f_19600_ effect and is 0 without it. For example, amplifier 2 gives (10 + 4) × 3
     * = 42, and no effect gives 30.
     */
    @Unique
    private static double rjjk$targetHp(Entity owner) {
        int potionAmplifier = 0;
        if (owner instanceof LivingEntity living && living.m_21023_(MobEffects.f_19600_)) {
            potionAmplifier = living.m_21124_(MobEffects.f_19600_).m_19564_();
        }
        return (10 + potionAmplifier * 2) * 3.0;
    }

    @Unique
    private static void rjjk$spawnMiniSerpent(ServerLevel serverLevel, Entity owner, double targetHp) {
        // Random direction within a cone in front of and above the owner.
        float yaw = owner.m_146908_() + (float) ((Math.random() - 0.5) * 90.0);
        // Math.random() is in [0, 1), so the yaw term spans -45 to +45 degrees and the pitch runs
        // from 0 down toward -67.5.
        float pitch = -(float) (Math.random() * 67.5);
        // The +90 degree shift lines radianYaw up with the cos/sin pair used for the x and z
        // components below.
        double radianYaw = Math.toRadians(yaw + 90.0F);
        double radianPitch = Math.toRadians(pitch);
        // The distance from the owner is 1 plus the value returned by m_20205_.
        double offset = 1.0 + owner.m_20205_();
        double px = owner.m_20185_() + Math.cos(radianYaw) * Math.cos(radianPitch) * offset;
        // The negative pitch is flipped by the -1.0 factor, so the point rises. For example, pitch
        // -30° gives sin = -0.5, which places it 0.5 × offset above the owner's mid-height.
        double py = owner.m_20186_() + owner.m_20206_() * 0.5 + Math.sin(radianPitch) * -1.0 * offset;
        double pz = owner.m_20189_() + Math.sin(radianYaw) * Math.cos(radianPitch) * offset;

        Entity mini = JujutsucraftModEntities.SEA_SERPENT_MINI.get().m_20592_(
                serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        // A null result skips only this mini; the loop still attempts the remaining ones.
        if (mini == null) return;

        mini.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
        // Runs after the random facing is set and before health and motion, so the procedure sees
        // a mini that is not yet added to the level.
        SetRangedAmmoProcedure.execute(owner, mini);
        if (mini instanceof LivingEntity living) {
            // The max-health attribute is null-checked before its base is set; current health is
            // set to targetHp either way.
            if (living.m_21051_(Attributes.f_22276_) != null) {
                living.m_21051_(Attributes.f_22276_).m_22100_(targetHp);
            }
            living.m_21153_((float) targetHp);
        }
        // The same scaled look vector feeds the velocity and the x_power/y_power/z_power keys, so
        // the mini's stored power matches its initial motion.
        Vec3 launch = owner.m_20154_().m_82490_(3.0);
        mini.getPersistentData().m_128347_("movement", 1.0);
        mini.getPersistentData().m_128347_("x_power", launch.f_82479_);
        mini.getPersistentData().m_128347_("y_power", launch.f_82480_);
        mini.getPersistentData().m_128347_("z_power", launch.f_82481_);
        mini.getPersistentData().m_128347_("speed", 1.0);
        mini.m_20256_(launch);
        // Added to the level only after every field above has been written.
        serverLevel.m_7967_(mini);
    }
}
