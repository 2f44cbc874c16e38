/*
 * Adds extra tornadoes to the wind scythe tornado cast by hooking the return of
 * WindScytheTornadeProcedure.execute. The hook runs after every call, but it acts only when four
 * conditions hold. The caster must be living, and must be a WindWitchNishimiyaEntity or pass
 * SkillUnlockHandler.isFreeWindUnlocked. The world must be a ServerLevel, and the caster's
 * persistent cnt3 must equal 1. The spawn helper then reads the cast position and cnt6 from the
 * caster's persistent data. It places EXTRA_TORNADO_COUNT tornadoes side by side across the
 * caster's look direction, each carrying the caster's rotation, scaled health, size and launch
 * power.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.WindScytheTornadeProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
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

/**
 * Long Juan (龙卷): {@link WindWitchNishimiyaEntity} and players with Free Wind unlocked spawn
 * extra tornadoes beside the caster when the wind scythe tornado cast reaches cnt3 == 1.
 */
@Mixin(value = WindScytheTornadeProcedure.class, remap = false)
public class MixinWindScytheTornadeProcedure {

    /**
     * With 2, the spread formula gives offsets of -1 and +1 block, so the pair sits one block to
     * each side of the cast position.
     */
    private static final int EXTRA_TORNADO_COUNT = 2;

    /**
     * Injecting at RETURN means the original tornado logic has already run for this call before
     * anything here happens; the hook fires on every call and filters below.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$windWitchLongJuan(LevelAccessor world, double x, double y, double z, Entity entity,
                                               CallbackInfo ci) {
        if (!(entity instanceof LivingEntity owner)) return;
        boolean isWindWitch = entity instanceof WindWitchNishimiyaEntity;
        boolean isWindStonePlayer = SkillUnlockHandler.isFreeWindUnlocked(entity);
        if (!isWindWitch && !isWindStonePlayer) return;
        // Spawning entities needs the server level, so client-side calls return without effect.
        if (!(world instanceof ServerLevel serverLevel)) return;
        // Only once per cast, on the step where cnt3 is exactly 1.
        if (entity.getPersistentData().m_128459_("cnt3") != 1.0) return;

        rjjk$spawnExtraTornadoes(serverLevel, owner, EXTRA_TORNADO_COUNT);
    }

    @Unique
    private static void rjjk$spawnExtraTornadoes(ServerLevel level, LivingEntity owner, int count) {
        double x = owner.getPersistentData().m_128459_("x_pos");
        double y = owner.getPersistentData().m_128459_("y_pos");
        double z = owner.getPersistentData().m_128459_("z_pos");
        double cnt6 = owner.getPersistentData().m_128459_("cnt6");
        // The amplifier is 0 both when the effect is absent and when it is at its lowest level, so
        // either case yields 100 health.
        int dmgBoostAmp = owner.m_21023_(MobEffects.f_19600_) ? owner.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        // Each amplifier step adds 20 health: amplifier 2 gives 100 + 40 = 140.
        double hp = 100.0 + dmgBoostAmp * 20.0;

        Vec3 look = owner.m_20154_();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        // Horizontal axis perpendicular to the look direction; falls back to +X when looking straight up/down.
        Vec3 side = look.m_82537_(up).m_82541_();
        if (side.m_82556_() < 0.0001) side = new Vec3(1.0, 0.0, 0.0);

        for (int i = 0; i < count; i++) {
            // Offsets centred on the cast position, 2 blocks apart.
            double spread = (i - (count - 1) / 2.0) * 2.0;
            Vec3 pos = new Vec3(x, y, z).m_82549_(side.m_82490_(spread));
            EntityType<?> type = JujutsucraftModEntities.ENTITY_TORNADO.get();
            Entity tornado = type.m_262451_(level, null, null,
                    BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_), MobSpawnType.MOB_SUMMONED, false, false);
            if (tornado == null) continue;

            // This random yaw is in place only while SetRangedAmmoProcedure runs; the owner's yaw
            // and pitch replace it right after.
            tornado.m_146922_(level.m_213780_().m_188501_() * 360.0F);
            SetRangedAmmoProcedure.execute(owner, tornado);
            if (tornado instanceof Mob mob) mob.m_21557_(true);
            tornado.m_146922_(owner.m_146908_());
            tornado.m_146926_(owner.m_146909_());
            if (tornado instanceof LivingEntity le) {
                // The maximum is set before the current health so the new health is not capped by
                // the tornado's default maximum.
                AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
                if (maxHp != null) maxHp.m_22100_(hp);
                le.m_21153_((float) hp);
            }
            tornado.getPersistentData().m_128347_("cnt6", cnt6);
            // Launch power is the look vector times 3; looking straight along +X gives x_power 3,
            // y_power 0, z_power 0.
            tornado.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0);
            tornado.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0);
            tornado.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0);
            if (tornado instanceof LivingEntity le1) {
                AttributeInstance size = le1.m_21051_(JujutsucraftModAttributes.SIZE.get());
                // Size grows 20% per cnt6 step from a base of 2: cnt6 0 gives 2.0, cnt6 5 gives
                // 4.0.
                if (size != null) size.m_22100_(2.0 * (1.0 + 0.2 * cnt6));
            }
            // The tornado is added to the level only after all its data and attributes are set.
            level.m_7967_(tornado);
        }
    }
}
