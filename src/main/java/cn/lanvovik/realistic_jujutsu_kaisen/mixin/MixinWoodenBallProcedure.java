/*
 * Adds a volley of wooden balls to the wooden ball cast by hooking the return of
 * WoodenBallProcedure.execute. It acts for a CarbonHanamiEntity or an entity passing
 * SkillUnlockHandler.isNaturalEchoUnlocked, on a ServerLevel. Each such call spawns EXTRA balls
 * two blocks out from the caster along its view. Each ball takes the caster's rotation, an endless
 * copy of the caster's f_19600_ level, cnt_x 100, and one position_yaw / position_pitch pair from
 * YAW_PITCH in turn. No step counter is checked, so each call to execute spawns a full set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.WoodenBallProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carbon Hanami and players with Natural Echo unlocked spawn 18 extra wooden balls after each cast, cycling through three yaw/pitch slots. */
@Mixin(value = WoodenBallProcedure.class, remap = false)
public class MixinWoodenBallProcedure {

    /**
     * 18 is a multiple of the three YAW_PITCH pairs, so each pair is used exactly six times.
     */
    private static final int EXTRA = 18;
    /** position_yaw / position_pitch pairs, cycled across the extra balls. */
    private static final double[][] YAW_PITCH = { {135.0, 1.0}, {180.0, 3.0}, {-135.0, 1.0} };

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$carbonHanamiWoodenBall(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof CarbonHanamiEntity)
                && !SkillUnlockHandler.isNaturalEchoUnlocked(entity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;

        for (int i = 0; i < EXTRA; i++) {
            // i % 3 walks the pairs in order: i=0 gets {135, 1}, i=1 {180, 3}, i=2 {-135, 1}, and
            // i=3 starts over.
            double[] yp = YAW_PITCH[i % YAW_PITCH.length];
            rjjk$spawnWoodenBall(serverLevel, entity, yp[0], yp[1]);
        }
    }

    @Unique
    private static void rjjk$spawnWoodenBall(ServerLevel serverLevel, Entity owner, double yaw, double pitch) {
        // Adding 90 degrees lines the cosine/sine pair up with the facing: yaw 0, pitch 0 gives
        // radYaw π/2, so px stays at x, py at y and pz becomes z + 2.
        double radYaw   = Math.toRadians(owner.m_146908_() + 90.0F);
        double radPitch = Math.toRadians(owner.m_146909_());
        double dis = 2.0;
        double px = owner.m_20185_() + Math.cos(radYaw) * Math.cos(radPitch) * dis;
        // The sine is negated so a positive pitch places the ball below the owner's y, and a
        // negative pitch above it.
        double py = owner.m_20186_() + Math.sin(radPitch) * -1.0              * dis;
        double pz = owner.m_20189_() + Math.sin(radYaw) * Math.cos(radPitch)  * dis;

        Entity ball = JujutsucraftModEntities.WOODEN_BALL_1.get().m_20592_(
                serverLevel, (ItemStack) null, (Player) null,
                BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        // A failed spawn skips only this ball; the caller's loop goes on with the next one.
        if (ball == null) return;

        // This random yaw lasts only through SetRangedAmmoProcedure; the owner's yaw and pitch
        // overwrite it on the next lines.
        ball.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
        SetRangedAmmoProcedure.execute(owner, ball);
        ball.m_146922_(owner.m_146908_());
        ball.m_146926_(owner.m_146909_());
        if (ball instanceof LivingEntity le) {
            // Stays 0 when the owner is not living or lacks the effect, so the ball still gets the
            // effect at its lowest level.
            int strength = 0;
            if (owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_))
                strength = ol.m_21124_(MobEffects.f_19600_).m_19564_();
            // Integer.MAX_VALUE duration keeps the effect for the ball's whole life; the two false
            // flags make it non-ambient and hide its particles.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, strength, false, false));
        }
        ball.getPersistentData().m_128347_("position_yaw", yaw);
        ball.getPersistentData().m_128347_("position_pitch", pitch);
        ball.getPersistentData().m_128347_("cnt_x", 100.0);
        serverLevel.m_7967_(ball);
    }
}
