/*
 * Adds a row of extra slash entities when WindScythe2Procedure returns for a
 * WindWitchNishimiyaEntity on a server level whose cnt3 is exactly 1. Each slash is placed two
 * blocks ahead of the owner and shifted sideways along the row. It is turned to the owner's facing
 * plus a random yaw and gets health from the owner's f_19600_ amplifier and size from cnt6 and
 * owner size. Its velocity is stored both as motion and as x/y/z_power before the slash is added
 * to the level.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.procedures.WindScythe2Procedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 风魔女 WindScythe2Procedure 增强:
 * <ol>
 *   <li>在 {@code cnt3 == 1} 时额外发射 10 枚斩击, 在 owner 前方横向排开.</li>
 *   <li>斩击血量随 owner 的力量效果等级提高, 大小随 cnt6 与 owner 尺寸放大.</li>
 * </ol>
 */
@Mixin(value = WindScythe2Procedure.class, remap = false)
public class MixinWindScythe2Procedure {

    /** 额外斩击数量 */
    private static final int EXTRA_SLASH_COUNT = 10;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$windWitchBaoFeng(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof WindWitchNishimiyaEntity owner)) return;
        if (!(world instanceof ServerLevel level)) return;
        if (entity.getPersistentData().m_128459_("cnt3") != 1) return;
        rjjk$spawnExtraSlashes(level, owner, EXTRA_SLASH_COUNT);
    }

    /**
     * 在 owner 前方横向排开补发 count 枚斩击, 朝向取 owner 视线加随机 yaw 抖动.
     */
    @Unique
    private static void rjjk$spawnExtraSlashes(ServerLevel level, WindWitchNishimiyaEntity owner, int count) {
        // cnt6 adds 10% of slash size per unit; for example, cnt6 5 gives 1.5, which is later
        // multiplied by 1.5 and the owner size. cnt6 is also copied onto each slash.
        double cnt6 = owner.getPersistentData().m_128459_("cnt6");
        double sizeFactor = 1.0 + cnt6 * 0.1;
        double ownerSize = net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure.execute(owner);
        // Health is 20 plus 5 per amplifier of f_19600_; without the effect the amplifier counts
        // as 0. So amplifier 2 gives 30, and no effect gives 20.
        int dmgBoostAmp = owner.m_21023_(net.minecraft.world.effect.MobEffects.f_19600_)
                ? owner.m_21124_(net.minecraft.world.effect.MobEffects.f_19600_).m_19564_() : 0;
        double hp = 20.0 + dmgBoostAmp * 5.0;

        net.minecraft.world.phys.Vec3 look = owner.m_20154_();
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(0, 1, 0);
        // The sideways axis is look × up, normalised. When the owner looks nearly straight up or
        // down, this product degenerates, and a fixed x axis is used instead.
        net.minecraft.world.phys.Vec3 side = look.m_82537_(up).m_82541_();
        if (side.m_82556_() < 1.0E-4) {
            side = new net.minecraft.world.phys.Vec3(1, 0, 0);
        }

        for (int i = 0; i < count; i++) {
            // Centres the row on the owner: for count 10 the offsets run from -5.4 to 5.4 in steps
            // of 1.2, so no slash sits exactly in front.
            double spread = (i - (count - 1) / 2.0) * 1.2;
            net.minecraft.world.phys.Vec3 pos = owner.m_20182_()
                    .m_82549_(look.m_82490_(2.0))
                    .m_82549_(side.m_82490_(spread))
                    .m_82520_(0, owner.m_20206_() * 0.4, 0);
            net.minecraft.world.entity.EntityType<?> type = net.mcreator.jujutsucraft.init.JujutsucraftModEntities.ENTITY_SLASH.get();
            net.minecraft.world.entity.Entity slash = type.m_262451_(level, null, null,
                    net.minecraft.core.BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_),
                    net.minecraft.world.entity.MobSpawnType.MOB_SUMMONED, false, false);
            // A failed creation skips this slot, so fewer than count slashes can appear.
            if (slash == null) continue;

            // The same jitter sets the slash yaw here and, converted to radians, rotates the look
            // vector at 343, which becomes the flight direction.
            float yawJitter = (level.m_213780_().m_188501_() - 0.5F) * 22.5F;
            slash.m_146922_(owner.m_146908_() + yawJitter);
            slash.m_146926_(owner.m_146909_());

            net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure.execute(owner, slash);
            if (slash instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21557_(true);
            }

            net.minecraft.world.phys.Vec3 dir = owner.m_20154_().m_82524_((float) Math.toRadians(yawJitter));
            if (slash instanceof net.minecraft.world.entity.LivingEntity le) {
                net.minecraft.world.entity.ai.attributes.AttributeInstance maxHp = le.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                if (maxHp != null) maxHp.m_22100_(hp);
                le.m_21153_((float) hp);
            }
            slash.getPersistentData().m_128347_("cnt6", cnt6);
            // The power components and the motion use the same direction scaled by 6, so stored
            // power and initial velocity agree.
            slash.getPersistentData().m_128347_("x_power", dir.f_82479_ * 6.0);
            slash.getPersistentData().m_128347_("y_power", dir.f_82480_ * 6.0);
            slash.getPersistentData().m_128347_("z_power", dir.f_82481_ * 6.0);
            slash.m_20256_(dir.m_82490_(6.0));

            if (slash instanceof net.minecraft.world.entity.LivingEntity living) {
                net.minecraft.world.entity.ai.attributes.AttributeInstance sizeAttr =
                        living.m_21051_(net.mcreator.jujutsucraft.init.JujutsucraftModAttributes.SIZE.get());
                if (sizeAttr != null) sizeAttr.m_22100_(1.5 * sizeFactor * ownerSize);
            }
            if (slash instanceof net.mcreator.jujutsucraft.entity.EntitySlashEntity es) {
                net.mcreator.jujutsucraft.procedures.PlayAnimationEntity2Procedure.execute(es,
                        "vertical" + (level.m_213780_().m_188503_(5) + 1));
            }
            // Added to the level only after health, power, size and animation are set.
            level.m_7967_(slash);
        }
    }
}
