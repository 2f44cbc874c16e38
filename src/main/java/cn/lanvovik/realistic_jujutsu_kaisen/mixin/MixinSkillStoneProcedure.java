/*
 * After SkillStoneProcedure runs for a PlagueGodEntity on a server level, summons four
 * GRAVESTONE_3 entities three blocks away along plus and minus x and z from the god's stored
 * x_pos, y_pos and z_pos. Their health grows with the god's cnt6 value and the amplifier of its
 * f_19600_ effect, and their SIZE attribute is set from the same two inputs. A thread-local flag
 * blocks nested runs while spawning is in progress.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.SkillStoneProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkillStoneProcedure.class, remap = false)
public class MixinSkillStoneProcedure {

    // 防止生成墓碑时递归触发
    @Unique
    private static final ThreadLocal<Boolean> rjjk$spawningTombstones = ThreadLocal.withInitial(() -> false);

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$plagueGodTombstones(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof PlagueGodEntity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        // Tombstones appear only once cnt1 is above 10; a value of exactly 10 does not qualify.
        if (entity.getPersistentData().m_128459_("cnt1") <= 10.0D) return;
        if (rjjk$spawningTombstones.get()) return;

        // Cleared in finally so an exception while spawning cannot leave the flag set and block
        // later runs on this thread.
        rjjk$spawningTombstones.set(true);
        try {
            double x = entity.getPersistentData().m_128459_("x_pos");
            double y = entity.getPersistentData().m_128459_("y_pos");
            double z = entity.getPersistentData().m_128459_("z_pos");
            double cnt6 = entity.getPersistentData().m_128459_("cnt6");
            // Amplifier of the f_19600_ effect, or 0 when the god is not a living entity or lacks
            // that effect.
            int dmgBoostAmp = (entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_))
                    ? le.m_21124_(MobEffects.f_19600_).m_19564_() : 0;

            // Example: amplifier 2 and cnt6 5 give (50 + 10) * 1.5 = 90; with both at 0 the health
            // is 50.
            double hp = (50.0D + dmgBoostAmp * 5.0D) * (1.0D + cnt6 * 0.1D);
            double[][] offsets = {{3.0, 0.0}, {-3.0, 0.0}, {0.0, 3.0}, {0.0, -3.0}};
            for (double[] off : offsets) {
                spawnTombstone(serverLevel, entity, x + off[0], y, z + off[1], hp, cnt6);
            }
        } finally {
            rjjk$spawningTombstones.set(false);
        }
    }

    @Unique
    private static void spawnTombstone(ServerLevel level, Entity owner, double x, double y, double z, double hp, double cnt6) {
        EntityType<?> type = JujutsucraftModEntities.GRAVESTONE_3.get();
        // The call may return null, in which case this tombstone is skipped and the remaining
        // offsets are still tried.
        Entity tomb = type.m_262451_(level, null, null, BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED, false, false);
        if (tomb == null) return;

        tomb.m_146922_(owner.m_146908_());
        // SetRangedAmmoProcedure is handed the god and the new tombstone before the tombstone's
        // data and attributes are set.
        SetRangedAmmoProcedure.execute(owner, tomb);
        tomb.getPersistentData().m_128347_("cnt2", 20.0D);
        tomb.getPersistentData().m_128347_("cnt6", cnt6);

        if (tomb instanceof LivingEntity le) {
            // Same amplifier rule as the caller, read again from the owner.
            int dmgBoostAmp = (owner instanceof LivingEntity oe && oe.m_21023_(MobEffects.f_19600_))
                    ? oe.m_21124_(MobEffects.f_19600_).m_19564_() : 0;

            AttributeInstance sizeAttr = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
            if (sizeAttr != null) {
                double growth = cnt6 * 0.2D;
                // Example with cnt6 5 and amplifier 0: growth 1.0, sizeMult 1 + 1.0 * 0.5 = 1.5,
                // stored size 1.5 * 0.5 = 0.75; the two min caps reach 1.0 at amplifiers 20 and
                // 10.
                double sizeMult = 1.0D + growth * Math.min(0.5D + dmgBoostAmp * 0.05D * 0.5D, 1.0D);
                sizeAttr.m_22100_(sizeMult * Math.min(0.5D + dmgBoostAmp * 0.1D * 0.5D, 1.0D));
            }

            AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
            // le.m_21153_ below receives hp whether or not the max-health attribute was found.
            if (maxHp != null) maxHp.m_22100_(hp);
            le.m_21153_((float) hp);
        }

        // The tomb gets the vector (0, -1, 0) through m_20256_ before m_7967_ is called on the
        // level, after all its data and attributes are set.
        tomb.m_20256_(new Vec3(0.0D, -1.0D, 0.0D));
        level.m_7967_(tomb);
    }
}
