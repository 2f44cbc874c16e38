package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucrafts.entity.EntityDismantleEntity;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.procedures.SkillWaffleSlashProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 华夫缭断 skill — 连续释放 5 次。
 * <p>
 * cnt1 == 5 时额外召唤 5 个解体体，
 * cnt1 在 5~10 之间时将该玩家的解体体放大至 1.5 倍。
 */
@Mixin(value = SkillWaffleSlashProcedure.class, remap = false)
public class MixinSkillWaffleSlashProcedure {
	/**
	 * Marker keys kept in the caster's persistent data across calls; both are removed together
	 * once the last repeat finishes.
	 */
	private static final String K_ACTIVE = "rjjk_waffle_active";
	private static final String K_REPEAT = "rjjk_waffle_repeat";

	/** 连续释放次数 */
	private static final int REPEAT_COUNT = 5;
	/** 额外解体体数量（每次释放） */
	private static final int EXTRA_COUNT = 5;
	/** 解体体尺寸倍率 */
	private static final double SIZE_MULTIPLIER = 1.5;
	/** Marks a dismantle entity whose size has already been multiplied. */
	private static final String K_SCALED = "rjjk_waffle_scaled";

	/** 华夫缭断 skill = 110 */
	private static final double SKILL_WAFFLE = 110.0;
	/** 解体术 skill = 105 */
	private static final double SKILL_DISMANTLE = 105.0;

	/** cnt1 回到此值以触发下一轮 */
	private static final double REPEAT_RESET_CNT1 = 4.0;
	/** 解体体放大窗口上限，cnt1 达到此值视为本轮结束 */
	private static final double SUMMON_WINDOW_END = 10.0;

	/**
	 * HEAD: 检测技能起始 + cnt1==5 时 spawn extra 解体体。
	 */
	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void rjjk$waffleStart(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		// Both injections read persistent data from the entity, so a null entity is ignored before
		// any state is touched.
		if (entity == null)
			return;
		CompoundTag pd = entity.getPersistentData();

		// 技能起始：cnt1==0 + player + (潜行/蹲下) + 非 active → 标记 active 并初始化 repeat（服务端独占逻辑）
		if (!world.isClientSide() && entity instanceof Player
				&& pd.getDouble("cnt1") == 0.0
				&& (entity.isShiftKeyDown() || entity.isCrouching())
				&& !pd.getBoolean(K_ACTIVE)) {
			// The not-active check keeps a second sneak at cnt1 == 0 from restarting the counter
			// while a run is already in progress.
			pd.putBoolean(K_ACTIVE, true);
			pd.putInt(K_REPEAT, REPEAT_COUNT);
		}

		// cnt1==5：spawn extra 解体体（EXTRA_COUNT 个，每个偏移到不同位置）
		if (pd.getDouble("cnt1") == 5.0 && world instanceof ServerLevel serverLevel && entity instanceof LivingEntity living) {
			// This runs at HEAD, so the extra spawns land before the upstream procedure handles
			// the same cnt1 == 5 tick.
			spawnExtra(living, serverLevel, EXTRA_COUNT);
		}
	}

	/**
	 * TAIL: cnt1 5~10 持续将解体体放大至 1.5 倍，并在本轮结束时处理连续释放。
	 */
	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void rjjk$waffleEnd(LevelAccessor world, double x, double y, double z, Entity entity,
			CallbackInfo ci) {
		if (entity == null)
			return;
		CompoundTag pd = entity.getPersistentData();
		double cnt1 = pd.getDouble("cnt1");

		// cnt1 5~10：将所有该玩家拥有的解体体放大至 1.5 倍
		if (cnt1 > 5 && cnt1 <= SUMMON_WINDOW_END && world instanceof ServerLevel serverLevel) {
			// The range excludes 5, so entities spawned on the cnt1 == 5 tick are first scaled on
			// the next tick. It runs every tick up to 10, but each entity is scaled only once.
			enlargeOwnedDismantles(entity, serverLevel);
		}

		if (world.isClientSide())
			return;
		// Casts started without the sneak condition never set the marker, so they finish with no
		// repeats.
		if (!pd.getBoolean(K_ACTIVE))
			return;
		// 仅在本轮到达 SUMMON_WINDOW_END 后介入
		if (cnt1 < SUMMON_WINDOW_END)
			return;

		// The marker is set to 5 and the first pass already counts as one release. After 4 resets
		// remaining reaches 0, giving 5 passes in total.
		int remaining = pd.getInt(K_REPEAT) - 1;
		if (remaining > 0) {
			pd.putInt(K_REPEAT, remaining);
			// 把 cnt1 拉回 4 + 恢复 skill = 110，开始下一轮
			pd.putDouble("cnt1", REPEAT_RESET_CNT1);
			// The skill value is restored here because upstream may clear it when the pass ends.
			// Without it, the rewound cnt1 would not continue the waffle skill.
			pd.putDouble("skill", SKILL_WAFFLE);
		} else {
			// Both keys are removed together so the next sneak at cnt1 == 0 can start a fresh run.
			pd.remove(K_ACTIVE);
			pd.remove(K_REPEAT);
		}
	}

	/**
	 * 召唤 {@code count} 个解体体到 caster 周围（用于 cnt1==5 时立即补召唤）。
	 */
	private static void spawnExtra(LivingEntity caster, ServerLevel level, int count) {
		CompoundTag data = caster.getPersistentData();
		RandomSource random = caster.getRandom();

		for (int i = 0; i < count; i++) {
			EntityDismantleEntity extra = JujutsucraftsModEntities.ENTITY_DISMANTLE.get().create(level);
			if (extra != null) {
				// The offset is uniform within ±2 blocks on X and Z, and 0 to 0.5 blocks above the
				// caster's head on Y.
				double ox = (random.nextDouble() - 0.5) * 4.0;
				double oy = random.nextDouble() * 0.5;
				double oz = (random.nextDouble() - 0.5) * 4.0;
				extra.moveTo(
						caster.getX() + ox,
						caster.getY() + caster.getBbHeight() + oy,
						caster.getZ() + oz,
						caster.getYRot(),
						caster.getXRot());

				// The owner UUID written here is the key that enlargeOwnedDismantles matches on. Without it,
				// the extra entities would never be enlarged.
				extra.getPersistentData().putString("OWNER_UUID", caster.getStringUUID());
				extra.getPersistentData().putDouble("friend_num", data.getDouble("friend_num"));
				extra.getPersistentData().putDouble("skill", SKILL_DISMANTLE);
				extra.getPersistentData().putDouble("cnt6", data.getDouble("cnt6"));

				// The extras are made invulnerable so nothing can destroy them before they act.
				extra.setInvulnerable(true);
				level.addFreshEntity(extra);
			}
		}
	}

	/**
	 * 将所有该玩家拥有的解体体放大至 {@link #SIZE_MULTIPLIER} 倍。
	 * 范围取 50 格，仅作用于 OWNER_UUID 匹配的实体。
	 */
	private static void enlargeOwnedDismantles(Entity caster, ServerLevel level) {
		String owner = caster.getStringUUID();
		// This is a zero-size box at the caster grown by 50 in every direction, so it is a
		// 100-block cube. Dismantle entities outside it are not scaled.
		AABB box = new AABB(caster.position(), caster.position()).inflate(50.0);
		for (EntityDismantleEntity dismantle : level.getEntitiesOfClass(EntityDismantleEntity.class, box)) {
			if (!owner.equals(dismantle.getPersistentData().getString("OWNER_UUID")))
				continue;
			if (dismantle.getPersistentData().getBoolean(K_SCALED))
				continue;
			dismantle.getPersistentData().putBoolean(K_SCALED, true);
			int current = dismantle.getEntityData().get(EntityDismantleEntity.DATA_size);
			// The synced size is an int, so rounding applies at each step. For example, 3 becomes
			// 4.5, which rounds to 5. A size of 0 stays 0.
			int next = (int) Math.round(current * SIZE_MULTIPLIER);
			dismantle.getEntityData().set(EntityDismantleEntity.DATA_size, next);
			// The persistent "size" is scaled separately as a double and is not rounded, so it can
			// drift from the synced value.
			dismantle.getPersistentData().putDouble("size", dismantle.getPersistentData().getDouble("size") * SIZE_MULTIPLIER);
		}
	}
}
