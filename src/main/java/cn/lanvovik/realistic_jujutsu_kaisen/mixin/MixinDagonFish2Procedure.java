/*
 * Runs after DagonFish2Procedure.execute returns and adds two sea serpents when the owner is a
 * ChicxulubDagonEntity or has Ocean Might unlocked. The checks come in order (owner, ServerLevel,
 * cnt1 at least 1.0), and any failure returns without spawning. One health value is computed and
 * shared by both serpents. Each serpent is placed ahead of the owner along its pitch and yaw, and
 * passed to SetRangedAmmoProcedure with the owner. It then gets the health, a SIZE attribute base
 * of 1.75, a random texture and a launch at half the Fish 1 scale.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.entity.SeaSerpentEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.DagonFish2Procedure;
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
 * For Chicxulub Dagon, or an owner with Ocean Might unlocked, Dagon Fish 2 additionally launches
 * two enlarged Sea Serpents once cnt1 reaches 1.
 */
@Mixin(value = DagonFish2Procedure.class, remap = false)
public class MixinDagonFish2Procedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$chicxulubFish2(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ChicxulubDagonEntity)
                && !SkillUnlockHandler.isOceanMightUnlocked(entity)) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) return;
        // A cnt1 value below 1.0 leaves only the original procedure's effects.
        if (entity.getPersistentData().m_128459_("cnt1") < 1.0) return;
        int extraCount = 2;
        // Shared by both serpents because it is computed once outside the loop.
        double targetHp = rjjk$targetHp(entity);
        for (int i = 0; i < extraCount; i++) {
            rjjk$spawnSeaSerpent(serverLevel, entity, targetHp);
        }
    }

    /**
     * Health is (20 + 5 × amplifier) × 1.25 × 2, with the amplifier from the owner's
     * MobEffects.f_19600_ effect and 0 without it. For example, amplifier 1 gives 25 × 2.5 = 62.5,
     * and no effect gives 50.
     */
    @Unique
    private static double rjjk$targetHp(Entity owner) {
        int potionAmplifier = 0;
        if (owner instanceof LivingEntity living && living.m_21023_(MobEffects.f_19600_)) {
            potionAmplifier = living.m_21124_(MobEffects.f_19600_).m_19564_();
        }
        return (20 + potionAmplifier * 5) * 1.25 * 2.0;
    }

    @Unique
    private static void rjjk$spawnSeaSerpent(ServerLevel serverLevel, Entity owner, double targetHp) {
        // There is no random term in this position, so both serpents spawn at the same point,
        // offset by 2 plus the value from m_20205_.
        double offset = 2.0 + owner.m_20205_();
        double radianYaw = Math.toRadians(owner.m_146908_() + 90.0F);
        double radianPitch = Math.toRadians(owner.m_146909_());
        double px = owner.m_20185_() + Math.cos(radianYaw) * Math.cos(radianPitch) * offset;
        // A downward pitch gives a positive sine, so the -1.0 factor lowers the point; an upward
        // pitch raises it.
        double py = owner.m_20186_() + owner.m_20206_() * 0.5 + Math.sin(radianPitch) * -1.0 * offset;
        double pz = owner.m_20189_() + Math.sin(radianYaw) * Math.cos(radianPitch) * offset;

        Entity fish = JujutsucraftModEntities.SEA_SERPENT.get().m_20592_(
                serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        // A null result skips this serpent only.
        if (fish == null) return;

        fish.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
        SetRangedAmmoProcedure.execute(owner, fish);
        if (fish instanceof LivingEntity living) {
            if (living.m_21051_(Attributes.f_22276_) != null) {
                living.m_21051_(Attributes.f_22276_).m_22100_(targetHp);
            }
            living.m_21153_((float) targetHp);
            // SIZE is set only if the entity has that attribute; health and max health do not
            // depend on it.
            if (living.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null) {
                living.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(1.75);
            }
        }
        // Scaling by 3 and then 0.5 gives a net 1.5 times the owner's m_20154_ vector.
        Vec3 launch = owner.m_20154_().m_82490_(3.0).m_82490_(0.5);
        fish.getPersistentData().m_128347_("movement", 1.0);
        fish.getPersistentData().m_128347_("x_power", launch.f_82479_);
        fish.getPersistentData().m_128347_("y_power", launch.f_82480_);
        fish.getPersistentData().m_128347_("z_power", launch.f_82481_);
        // Speed 0.5 here matches the halved launch, where Fish 1 minis use 1.0.
        fish.getPersistentData().m_128347_("speed", 0.5);
        fish.m_20256_(launch);
        if ((Object) fish instanceof SeaSerpentEntity serpent) {
            // Ceiling of a value in [0, 3) gives 1, 2 or 3 for any nonzero draw, which picks one
            // of the dagon_fish texture names.
            serpent.setTexture("dagon_fish" + Math.round(Math.ceil(Math.random() * 3.0)));
        }
        // Added to the level last, after size, texture and motion are set.
        serverLevel.m_7967_(fish);
    }
}
