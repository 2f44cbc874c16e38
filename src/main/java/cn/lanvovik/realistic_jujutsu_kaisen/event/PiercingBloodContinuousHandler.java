/*
 * Fires one segment of a sustained piercing-blood beam per call while the player sneaks with the
 * blood technique. tick checks the active technique slot, the cnt1/cnt2 counters and curse power,
 * drains 5 power, then writes the skill, cnt1, muzzle position and view direction into the
 * player's persistent data before running PiercingBloodProcedure. damageAlongBeam then writes the
 * attack parameters into the same tag and calls RangeAttackProcedure once for each living entity
 * inside a 100-block, radius-2 cylinder.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.mcreator.jujutsucraft.procedures.PiercingBloodProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 血魔术「穿血」持续释放：潜行时每次调用消耗咒力发射一段穿血，
 * 并沿射线对路径上的生物直接造成伤害。
 */
public final class PiercingBloodContinuousHandler {
	private PiercingBloodContinuousHandler() {}

	/** 持续穿血使用的技能槽位。 */
	public static final double SKILL = 1007.0D;

	/** 血魔术 technique id。 */
	private static final double BLOOD_TECHNIQUE = 10.0D;

	/** 每次发射消耗的咒力。 */
	private static final double DRAIN_PER_TICK = 5.0D;
	/** 发射时写入的 cnt1。 */
	private static final double FIRING_CNT1 = 25.0D;
	/** 伤害射线长度（格）。 */
	private static final double BEAM_LENGTH = 100.0D;
	/** 伤害射线半径（格）。 */
	private static final double BEAM_RADIUS = 2.0D;

	/**
	 * 每个逻辑 tick 调用一次。
	 * 只有潜行 + 血魔术 + 咒力足够时才发射；发射时返回 true。
	 */
	public static boolean tick(ServerPlayer player) {
		if (!player.m_6144_()) return false;
		JujutsucraftModVariables.PlayerVariables vars = player
			.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(null);
		if (vars == null) return false;
		// Reads the second technique slot when SecondTechnique is set, so the beam works from
		// either slot.
		double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
		if (tech != BLOOD_TECHNIQUE) return false;

		CompoundTag data = player.getPersistentData();
		double cnt1 = data.m_128459_("cnt1");
		// cnt2 未激活且 cnt1 不超过 20 时不发射。
		if (data.m_128459_("cnt2") <= 0 && cnt1 <= 20.0D) return false;

		// 咒力不足时本段不发射。
		if (vars.PlayerCursePower < DRAIN_PER_TICK) return false;
		// Power is checked before the drain, so a player with less than 5 power gets no shot and
		// loses nothing.
		ChangeCurseEnergyProcedure.execute(player, -DRAIN_PER_TICK);

		data.m_128347_("skill", SKILL);
		// Because 25 exceeds the 20 threshold, a shot keeps the cnt1 gate open on later ticks even
		// with cnt2 at zero, unless other code lowers cnt1.
		data.m_128347_("cnt1", FIRING_CNT1);

		// 发射点：玩家右前方、约 3/4 身高处。
		Vec3 view = player.m_20252_(1.0F).m_82541_();
		// Adding 90 degrees to yaw puts the cosine/sine pair on the horizontal look direction. For
		// example, yaw 0, pitch 0 and width 0.6 give a reach of 1.2, so the muzzle is 1.2 blocks
		// along +Z at three-quarters of the player's height.
		double yaw = Math.toRadians(player.m_146908_() + 90.0D);
		double pitch = Math.toRadians(player.m_146909_());
		double reach = 0.6D + player.m_20205_();
		double muzzleX = player.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * reach;
		double muzzleY = player.m_20186_() + player.m_20206_() * 0.75D + Math.sin(pitch) * -1.0D * reach;
		double muzzleZ = player.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * reach;

		data.m_128347_("x_pos", muzzleX);
		data.m_128347_("y_pos", muzzleY);
		data.m_128347_("z_pos", muzzleZ);
		// cnt3 to cnt5 hold the same muzzle coordinates as x_pos, y_pos and z_pos.
		data.m_128347_("cnt3", muzzleX);
		data.m_128347_("cnt4", muzzleY);
		data.m_128347_("cnt5", muzzleZ);

		data.m_128347_("x_power", view.f_82479_);
		data.m_128347_("y_power", view.f_82480_);
		data.m_128347_("z_power", view.f_82481_);

		// The effect lasts 5 ticks at amplifier 0, with ambient and visible both off.
		player.m_7292_(new MobEffectInstance(
			JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 5, 0, false, false));

		PiercingBloodProcedure.execute(player.m_9236_(),
			player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		// 沿射线直接对路径上的生物造成伤害。
		damageAlongBeam(player, muzzleX, muzzleY, muzzleZ, view);
		return true;
	}

	/**
	 * 对从发射点沿视线方向、长 BEAM_LENGTH、半径 BEAM_RADIUS 的射线范围内的生物
	 * 逐一调用 RangeAttackProcedure（Damage=20, Range=2, knockback=1, effect=11）。
	 */
	private static void damageAlongBeam(ServerPlayer player,
										double ox, double oy, double oz, Vec3 view) {
		if (!(player.m_9236_() instanceof ServerLevel world)) return;

		// AABB orders its corners itself, so beams aimed along negative axes still give a valid
		// box, which is then widened by the radius.
		AABB search = new AABB(ox, oy, oz,
			ox + view.f_82479_ * BEAM_LENGTH,
			oy + view.f_82480_ * BEAM_LENGTH,
			oz + view.f_82481_ * BEAM_LENGTH).m_82400_(BEAM_RADIUS);
		CompoundTag data = player.getPersistentData();
		// These values are written once before the loop, so every target hit this tick shares
		// them.
		data.m_128347_("Damage", 20.0D);
		data.m_128347_("Range", 2.0D);
		data.m_128347_("knockback", 1.0D);
		data.m_128347_("projectile_type", 1.0D);
		data.m_128347_("effect", 11.0D);

		for (LivingEntity e : world.m_6443_(LivingEntity.class, search, t -> t != player && t.m_6084_())) {
			// AABB 只是粗筛，这里再按实体质心到射线的垂直距离 ≤ BEAM_RADIUS 精确过滤。
			Vec3 center = e.m_20182_().m_82520_(0.0D, e.m_20206_() * 0.5D, 0.0D);
			Vec3 rel = center.m_82492_(ox, oy, oz);
			double along = rel.m_82526_(view);
			// The view vector is normalized, so along is the distance down the beam; an entity 150
			// blocks ahead, or one behind the muzzle, is skipped.
			if (along < 0 || along > BEAM_LENGTH) continue;
			Vec3 closest = new Vec3(ox, oy, oz).m_82549_(view.m_82490_(along));
			// Squared distances are compared against 4, the square of the radius, which avoids a
			// square root.
			if (center.m_82557_(closest) > BEAM_RADIUS * BEAM_RADIUS) continue;
			RangeAttackProcedure.execute(world, center.f_82479_, center.f_82480_, center.f_82481_, player);
		}
	}
}
