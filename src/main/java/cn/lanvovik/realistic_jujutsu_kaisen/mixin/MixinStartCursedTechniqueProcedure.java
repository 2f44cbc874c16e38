/*
 * Wraps the cast-start procedure with three concerns that share its HEAD and TAIL. A player whose
 * skill is still cooling in IndependentCooldownHandler is refused before anything else. A Ten
 * Shadows caster with high enough Strength has the selected-technique cost scaled at HEAD and put
 * back at TAIL, with the unscaled value parked in persistent data between the two. Every
 * server-side cast that reaches TAIL is recorded with the cooldown handler, so its next HEAD check
 * can see it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.IndependentCooldownHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 十影术负担修改，及技能独立冷却记录。
 * <p>
 * 十影术消费根据力量药水等级增加：
 * <ul>
 * <li>力量 amplifier &gt;= 29: 消费 x1.5</li>
 * <li>力量 amplifier &gt;= 48: 消费 x2.5</li>
 * <li>无符合条件药水: 使用原版消费</li>
 * </ul>
 * <p>
 * TAIL: 为所有技能施放记录独立冷却。
 */
@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class MixinStartCursedTechniqueProcedure {
	/**
	 * Compared by exact equality against the active technique id, which is stored as a double.
	 */
	private static final double TECHNIQUE_TEN_SHADOWS = 16.0;

	/** 力量 amplifier 第二档阈值 */
	private static final int TIER_2_MIN_AMP = 29;
	/** 力量 amplifier 第三档阈值 */
	private static final int TIER_3_MIN_AMP = 48;

	/**
	 * HEAD: 独立冷却模式下，技能仍在冷却则取消施放。Declared first, so a refused cast never reaches the
	 * Ten Shadows cost change below, whose TAIL restore would then not run.
	 */
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$refuseCoolingSkill(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// Cancelling at HEAD returns from execute, so none of the TAIL injections run for a
		// refused cast and it is not recorded as a new cast.
		if (entity instanceof ServerPlayer sp && IndependentCooldownHandler.isPlayerSkillCooling(sp))
			ci.cancel();
	}

	// ========================================================================
	// 十影术负担修改
	// ========================================================================

	/**
	 * HEAD: 十影术消费动态计算 — 检查力量药水等级并设置消费。
	 * <p>
	 * 玩家拥有足够等级的力量效果时，十影术消费增加。
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void rjjk$modifyTenShadowsCost(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (!(entity instanceof Player player))
			return;
		JujutsucraftModVariables.PlayerVariables pVars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(null);
		if (pVars == null)
			return;

		// 只对十影术生效
		double activeTechnique = pVars.SecondTechnique ? pVars.PlayerCurseTechnique2 : pVars.PlayerCurseTechnique;
		// SecondTechnique picks which of the two technique slots counts as active, so a player who
		// has Ten Shadows only in the other slot is left alone.
		if (activeTechnique != TECHNIQUE_TEN_SHADOWS)
			return;

		// 检查力量等级
		int strAmp = getStrengthAmplifier(player);

		// 确定乘数：无符合条件药水 → 原版消费(1.0x)，不干预
		double multiplier;
		// The highest tier is tested first so the ranges don't overlap. Amplifier 30 gives 1.5x,
		// 48 or more gives 2.5x, and anything below 29, including no Strength effect at all,
		// leaves the cost untouched.
		if (strAmp >= TIER_3_MIN_AMP) {
			multiplier = 2.5;
		} else if (strAmp >= TIER_2_MIN_AMP) {
			multiplier = 1.5;
		} else {
			return; // 无符合条件药水时使用原版消费
		}

		// 保存原始消费（用于 TAIL 恢复），然后设置增强消费
		double original = pVars.PlayerSelectCurseTechniqueCost;
		// Saved before overwriting. For example, a cost of 100 with amplifier 30 becomes 150 here
		// and is set back to 100 by the TAIL restore.
		player.getPersistentData().putDouble("rjjk_ts_cost_original", original);
		pVars.PlayerSelectCurseTechniqueCost = original * multiplier;
	}

	/**
	 * TAIL: 恢复 HEAD 中保存的原始十影术消费。
	 */
	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void rjjk$restoreTenShadowsCost(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (!(entity instanceof Player player))
			return;
		// The key exists only when HEAD scaled the cost, so casts that were not scaled skip the
		// restore entirely.
		if (!player.getPersistentData().contains("rjjk_ts_cost_original"))
			return;
		JujutsucraftModVariables.PlayerVariables pVars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(null);
		if (pVars == null)
			return;

		// 恢复原始消费
		double original = player.getPersistentData().getDouble("rjjk_ts_cost_original");
		pVars.PlayerSelectCurseTechniqueCost = original;

		// 清理标记
		player.getPersistentData().remove("rjjk_ts_cost_original");
	}

	// ========================================================================
	// 技能独立冷却记录
	// ========================================================================

	/**
	 * TAIL: 为所有技能施放记录独立冷却。
	 * <p>
	 * 在上游逻辑执行完成后，于服务端记录本次施放。
	 */

	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void rjjk$recordIndependentCooldown(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer sp))
			return;
		if (world.isClientSide())
			return;
		IndependentCooldownHandler.recordCast(sp);
	}

	private static int getStrengthAmplifier(LivingEntity entity) {
		MobEffectInstance strength = entity.getEffect(MobEffects.DAMAGE_BOOST);
		return strength != null ? strength.getAmplifier() : 0;
	}
}
