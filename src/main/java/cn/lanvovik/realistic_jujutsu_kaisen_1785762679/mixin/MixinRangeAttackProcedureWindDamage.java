/*
 * Before the range attack procedure runs on the server, multiplies the Damage tag by 1.2. This
 * applies when the caster is a WindWitchNishimiyaEntity or is owned by one, and its skill tag
 * equals one of the three skill ids.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 风之魔女及其所属实体使用指定术式时，伤害额外 ×1.2。
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackProcedureWindDamage {

	/** 连一段 */
	private static final double SKILL_LIAN_YI_DUAN = 3605d;
	/** 暴风 */
	private static final double SKILL_BAO_FENG = 3606d;
	/** 龙卷风 */
	private static final double SKILL_LONG_JUAN = 3610d;

	/**
	 * Example: Damage 10 becomes 12. The result is written back, so each call multiplies the
	 * stored value again, and two calls give 14.4.
	 */
	private static final double WIND_DAMAGE = 1.20;

	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void rjjk$scaleWindSkillDamage(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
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
		double current = entity.getPersistentData().m_128459_("Damage");
		entity.getPersistentData().m_128347_("Damage", current * WIND_DAMAGE);
	}

	/**
	 * Ownership is resolved through the OWNER_UUID tag. An empty tag means no owner, and a lookup
	 * that yields no WindWitchNishimiyaEntity returns false.
	 */
	private static boolean isWindWitchOrConstruct(Entity entity) {
		if (entity instanceof WindWitchNishimiyaEntity) {
			return true;
		}
		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isEmpty()) {
			return false;
		}
		Entity owner = GetEntityFromUUIDProcedure.execute(entity.m_9236_(), ownerUuid);
		return owner instanceof WindWitchNishimiyaEntity;
	}
}
