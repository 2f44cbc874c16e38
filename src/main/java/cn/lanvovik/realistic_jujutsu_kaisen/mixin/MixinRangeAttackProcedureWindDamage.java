/*
 * Runs on the server before RangeAttackProcedure.execute and multiplies the attacker's persistent
 * Damage value by WIND_DAMAGE. This happens only when the attacker is a WindWitchNishimiyaEntity
 * or is owned by one, and its current skill id matches one of three constants. The raised value is
 * written back into persistent data, where the procedure body reads it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 风魔女：连一段 / 暴风 / 龙卷的技能伤害 ×1.2（施法前提高 {@code Damage}）。
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackProcedureWindDamage {

    /**
     * Skill ids are compared as exact doubles read from the skill key.
     */
    private static final double SKILL_LIAN_YI_DUAN = 3605.0D;
    private static final double SKILL_BAO_FENG = 3606.0D;
    private static final double SKILL_LONG_JUAN = 3610.0D;
    private static final double WIND_DAMAGE = 1.2D;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$scaleWindSkillDamage(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) {
            return;
        }
        if (!isWindWitchOrConstruct(entity)) {
            return;
        }
        double skill = entity.getPersistentData().m_128459_("skill");
        if (skill != SKILL_LIAN_YI_DUAN && skill != SKILL_BAO_FENG && skill != SKILL_LONG_JUAN) {
            return;
        }
        // Example: Damage 10.0 is stored back as 12.0. A missing Damage key reads 0.0 and stays
        // 0.0.
        double current = entity.getPersistentData().m_128459_("Damage");
        entity.getPersistentData().m_128347_("Damage", current * WIND_DAMAGE);
    }

    /**
     * Direct instances pass at once. Any other entity qualifies only through the owner stored in
     * its OWNER_UUID key.
     */
    private static boolean isWindWitchOrConstruct(Entity entity) {
        if (entity instanceof WindWitchNishimiyaEntity) {
            return true;
        }
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // Entities without an owner id are rejected before any lookup.
        if (ownerUuid.isEmpty()) {
            return false;
        }
        // If the lookup yields null or an entity of any other type, the instanceof check returns
        // false.
        Entity owner = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), ownerUuid);
        return owner instanceof WindWitchNishimiyaEntity;
    }
}
