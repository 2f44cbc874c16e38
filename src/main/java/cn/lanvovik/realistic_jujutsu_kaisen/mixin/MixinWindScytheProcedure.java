/*
 * After WindScytheProcedure returns for a WindWitchNishimiyaEntity on a server level with cnt3
 * exactly 1, this finds nearby EntitySlashEntity instances whose OWNER_UUID equals that entity's
 * UUID string. It multiplies their SIZE base value, their x/y/z_power and their current motion by
 * SIZE_MULTIPLIER.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.entity.EntitySlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.WindScytheProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 风魔女 WindScytheProcedure 增强:
 * 注入在 WindScytheProcedure 末尾, 在 {@code cnt3 == 1} 时找出 6 格内属于本实体的斩击,
 * 把 SIZE / power / motion 各乘 SIZE_MULTIPLIER。
 */
@Mixin(value = WindScytheProcedure.class, remap = false)
public class MixinWindScytheProcedure {

    /** 斩击尺寸与速度倍率 */
    private static final double SIZE_MULTIPLIER = 2.0;
    /** 飞行倍率 (当前未使用) */
    private static final double FLIGHT_MULTIPLIER = 2.0;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$windWitchLianYiDuan(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof WindWitchNishimiyaEntity)) return;
        if (!(world instanceof ServerLevel level)) return;
        if (entity.getPersistentData().m_128459_("cnt3") != 1) return;

        // The match compares against UUID.toString, so OWNER_UUID must hold that exact string
        // form. The box is the entity's block position grown by 6 in each direction, and slashes
        // outside it are left alone.
        String ownerUuid = entity.m_20148_().toString();
        AABB box = new AABB(entity.m_20183_()).m_82400_(6.0);
        for (EntitySlashEntity slash : level.m_6443_(EntitySlashEntity.class, box,
                s -> ownerUuid.equals(s.getPersistentData().m_128461_("OWNER_UUID")))) {
            AttributeInstance sizeAttr = slash.m_21051_(JujutsucraftModAttributes.SIZE.get());
            // The SIZE base value doubles, for example 1.5 becomes 3.0. Slashes without the
            // attribute still get their power and motion scaled.
            if (sizeAttr != null) sizeAttr.m_22100_(sizeAttr.m_22115_() * SIZE_MULTIPLIER);
            slash.getPersistentData().m_128347_("x_power", slash.getPersistentData().m_128459_("x_power") * SIZE_MULTIPLIER);
            slash.getPersistentData().m_128347_("y_power", slash.getPersistentData().m_128459_("y_power") * SIZE_MULTIPLIER);
            slash.getPersistentData().m_128347_("z_power", slash.getPersistentData().m_128459_("z_power") * SIZE_MULTIPLIER);
            // Motion is scaled by the same factor as power, so stored power and actual velocity
            // keep the same ratio they had before.
            slash.m_20256_(slash.m_20184_().m_82490_(SIZE_MULTIPLIER));
        }
    }
}
