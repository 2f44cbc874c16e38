/*
 * Adds four extra white energy balls after the flame procedure returns. It does this only for
 * entities that SkillUnlockHandler reports as Molten Spirit unlocked, only in a ServerLevel, and
 * only when the caster's "cnt1" persistent value is exactly 2.0. The hook reads the caster's
 * strength amplifier to set ball health. A helper then places each ball with random sideways
 * jitter, lets SetRangedAmmoProcedure configure it, copies the caster's facing and "cnt6", and
 * launches it at four times the look vector.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.JogoFlame3Procedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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

@Mixin(value = JogoFlame3Procedure.class, remap = false)
public class MixinJogoFlame3Procedure {

    private static final int EXTRA_ENERGY_BALLS = 4;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$moltenFlameFire3(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!SkillUnlockHandler.isMoltenSpiritUnlocked(entity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        // The exact comparison means the balls appear only on the call where cnt1 equals 2.0; any
        // other value returns without spawning anything.
        if (entity.getPersistentData().m_128459_("cnt1") != 2.0) return;

        // Ball health scales with the owner's strength amplifier
        int amp = 0;
        if (entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_)) {
            amp = le.m_21124_(MobEffects.f_19600_).m_19564_();
        }
        // No strength effect gives 40.0 health, while amplifier 2 gives 40 + 2 × 8 = 56.0.
        double hp = 40.0 + amp * 8.0;

        for (int i = 0; i < EXTRA_ENERGY_BALLS; i++) {
            rjjk$spawnEnergyBall(serverLevel, entity, hp);
        }
    }

    @Unique
    private static void rjjk$spawnEnergyBall(ServerLevel level, Entity owner, double hp) {
        Vec3 look = owner.m_20154_();
        // The spawn point is pushed forward along the look vector by one block plus the owner's
        // bounding width. It gets up to 0.75 block of random offset on x and z. The y coordinate
        // starts at 60% of the owner's height and gets no jitter.
        double px = owner.m_20185_() + look.f_82479_ * (1.0 + owner.m_20205_())
                + (Math.random() - 0.5) * 1.5;
        double py = owner.m_20186_() + owner.m_20206_() * 0.6
                + look.f_82480_ * (1.0 + owner.m_20205_());
        double pz = owner.m_20189_() + look.f_82481_ * (1.0 + owner.m_20205_())
                + (Math.random() - 0.5) * 1.5;

        Entity ball = ((EntityType<?>) JujutsucraftModEntities.ENERGY_BALL_WHITE.get())
                .m_20592_(level, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz),
                        MobSpawnType.MOB_SUMMONED, false, false);
        // A null spawn skips only this ball; the caller's loop still tries the remaining ones.
        if (ball == null) return;

        // A random yaw is set before SetRangedAmmoProcedure runs and is replaced with the owner's
        // yaw and pitch right after. The procedure therefore sees a random facing, while the ball
        // ends up aimed where the owner looks.
        ball.m_146922_(level.m_213780_().m_188501_() * 360);
        SetRangedAmmoProcedure.execute(owner, ball);
        ball.m_146922_(owner.m_146908_());
        ball.m_146926_(owner.m_146909_());

        if (ball instanceof LivingEntity le) {
            // Max health is raised first so that setting health is not clamped to the old maximum;
            // for example, hp 56 against a lower default maximum would otherwise be cut down.
            if (le.m_21051_(Attributes.f_22276_) != null) {
                le.m_21051_(Attributes.f_22276_).m_22100_(hp);
            }
            le.m_21153_((float) hp);
            if (le instanceof Mob mob) mob.m_21557_(true);
        }

        ball.getPersistentData().m_128379_("flame", true);
        ball.getPersistentData().m_128347_("cnt6", owner.getPersistentData().m_128459_("cnt6"));
        // The stored x/y/z power equals the look vector scaled by 4, the same as the initial
        // velocity set below.
        ball.getPersistentData().m_128347_("x_power", look.f_82479_ * 4.0);
        ball.getPersistentData().m_128347_("y_power", look.f_82480_ * 4.0);
        ball.getPersistentData().m_128347_("z_power", look.f_82481_ * 4.0);
        ball.m_20256_(look.m_82490_(4.0));

        // The ball is added to the level only after all of its data is set, so its first tick sees
        // the configured state.
        level.m_7967_(ball);
    }
}
