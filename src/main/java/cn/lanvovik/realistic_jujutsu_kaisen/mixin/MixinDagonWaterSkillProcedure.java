/*
 * Runs after DagonWaterSkillProcedure.execute returns, so the original water attack always
 * happens. Checks run in a fixed order: owner eligibility, ServerLevel, the persistent skill
 * value, then cnt4. Any failure returns without spawning. Each of the five calls places a water
 * entity ahead of the owner at three-quarters height with x/z jitter. The entity is passed to
 * SetRangedAmmoProcedure, turned to the owner's rotation and launched along the owner's m_20154_
 * vector scaled by 6.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.DagonWaterSkillProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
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
 * For Chicxulub Dagon, or an owner with Ocean Might unlocked, Dagon's water skill (skill 805)
 * additionally spawns five water entities once cnt4 reaches 1.
 */
@Mixin(value = DagonWaterSkillProcedure.class, remap = false)
public class MixinDagonWaterSkillProcedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$chicxulubWaterSkill(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ChicxulubDagonEntity)
                && !SkillUnlockHandler.isOceanMightUnlocked(entity)) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) return;
        // This is an exact double comparison, so any other skill value, such as 805.5, skips the
        // extra spawn.
        if (entity.getPersistentData().m_128459_("skill") != 805.0) return;
        // A cnt4 value below 1.0 also returns without spawning.
        if (entity.getPersistentData().m_128459_("cnt4") < 1.0) return;

        // Each call recomputes position and randomness, so the five entities land at different
        // points.
        for (int i = 0; i < 5; i++) {
            rjjk$spawnLiquid(serverLevel, entity, i);
        }
    }

    @Unique
    private static void rjjk$spawnLiquid(ServerLevel serverLevel, Entity owner, int pellet) {
        // In front of the owner, with a small random horizontal spread.
        double radianYaw = Math.toRadians(owner.m_146908_() + 90.0F);
        double radianPitch = Math.toRadians(owner.m_146909_());
        double offset = 2.0 + owner.m_20205_();
        double px = owner.m_20185_() + Math.cos(radianYaw) * Math.cos(radianPitch) * offset;
        // Height ignores pitch and sits at 0.75 of the owner's m_20206_ value above its m_20186_
        // coordinate.
        double py = owner.m_20186_() + owner.m_20206_() * 0.75;
        double pz = owner.m_20189_() + Math.sin(radianYaw) * Math.cos(radianPitch) * offset;
        // x and z each shift independently by up to ±1, scattering spawns over a 2 × 2 square
        // around the forward point.
        px += (Math.random() - 0.5) * 2.0;
        pz += (Math.random() - 0.5) * 2.0;

        Entity water = JujutsucraftModEntities.ENTITY_WATER.get().m_20592_(
                serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                MobSpawnType.MOB_SUMMONED, false, false);
        if (water == null) return;

        water.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
        SetRangedAmmoProcedure.execute(owner, water);
        // The owner's rotation replaces the random value set before SetRangedAmmoProcedure, so the
        // entity leaves facing the owner's direction.
        water.m_146922_(owner.m_146908_());
        water.m_146926_(owner.m_146909_());

        // The scale of 6 is four times the Fish 2 launch, and only the power keys are written
        // here, without movement or speed.
        Vec3 launch = owner.m_20154_().m_82490_(6.0);
        water.getPersistentData().m_128347_("x_power", launch.f_82479_);
        water.getPersistentData().m_128347_("y_power", launch.f_82480_);
        water.getPersistentData().m_128347_("z_power", launch.f_82481_);
        water.m_20256_(launch);
        // Added to the level after the power values and velocity are in place.
        serverLevel.m_7967_(water);
    }
}
