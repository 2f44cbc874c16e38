/*
 * Intercepts the upstream Sukuna death procedure at HEAD and always cancels it for four of this
 * mod's entity types, leaving other entities to the upstream flow. For the two Sukuna variants it
 * first decides whether the kill qualifies, either through the killer's Executioner's Sword
 * condition or a killer skill value in [2800, 2850). If the entity is no longer alive, it then
 * swaps in a freshly spawned replacement. Both spawn helpers follow one sequence: spawn at the
 * dying entity's block, copy position, motion, facing, armour and held items, apply a short stun,
 * then discard the original.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.TenShadowsTojiEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SukunaEntityDiesProcedure;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 宿傩类实体死亡处理 — 取消本模组实体的原版死亡流程；
 * 被持处刑人之剑者或 skill 2800~2849 击杀时，替换为对应实体。
 */
@Mixin(value = SukunaEntityDiesProcedure.class, remap = false)
public class MixinSukunaEntityDiesProcedure {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$blockSukunaYutaTransform(LevelAccessor world, Entity entity, Entity sourceentity,
			CallbackInfo ci) {
		// 十影甚尔 → 直接取消死亡处理
		if (entity instanceof TenShadowsTojiEntity) {
			// Cancelled with no conditions, so the upstream procedure never runs for this type.
			ci.cancel();
			return;
		}

		// 平安两面宿傩 → 直接取消死亡处理
		if (entity instanceof SukunaPerfectHeianEntity) {
			ci.cancel();
			return;
		}

		// 不稳定宿傩（乙骨）：满足条件时替换为乙骨忧太（死灭回游）
		if (entity instanceof SukunaYutaUnstableEntity) {
			boolean dieOnlySukuna = false;
			// A null or non-living killer fails this test. The skill check below still runs, using
			// 0 when sourceentity is null.
			if (sourceentity instanceof LivingEntity killer) {
				// Qualifies when the killer holds the sword and is either not using a skill (skill
				// not above 0) or has its attack flag set. Skill 5 with attack false does not
				// qualify.
				if (
						killer.getMainHandItem().getItem() == JujutsucraftModItems.EXECUTIONERS_SWORD.get()
								&&
								(!(sourceentity.getPersistentData().getDouble("skill") > 0)
										|| sourceentity.getPersistentData().getBoolean("attack"))
				) {
					dieOnlySukuna = true;
				}
			}
			double skill = sourceentity == null ? 0 : sourceentity.getPersistentData().getDouble("skill");
			// Half-open range: 2800 and 2849.5 qualify, 2850 does not.
			if (skill >= 2800 && skill < 2850) {
				dieOnlySukuna = true;
			}
			// The swap happens only once the entity is already dead. A still-living entity has the
			// death handling cancelled with no replacement.
			if (dieOnlySukuna && !(entity.isAlive())) {
				spawnOkkotsuYutaCullingGame(world, entity);
			}
			// Cancelled whether or not a replacement spawned, so this type never runs the upstream
			// death handling.
			ci.cancel();
			return;
		}

		// 宿傩（五条）：满足条件时替换为五条悟
		if (entity instanceof SukunaGojoEntity) {
			// Same qualifying rules as the Okkotsu branch above.
			boolean dieOnlySukuna = false;
			if (sourceentity instanceof LivingEntity killer) {
				if (killer.getMainHandItem()
						.getItem() == JujutsucraftModItems.EXECUTIONERS_SWORD.get()
						&& (!(sourceentity.getPersistentData().getDouble("skill") > 0)
								|| sourceentity.getPersistentData().getBoolean("attack"))) {
					dieOnlySukuna = true;
				}
			}
			// skill 2800~2849 时同样触发替换
			double skill = sourceentity == null ? 0 : sourceentity.getPersistentData().getDouble("skill");
			if (skill >= 2800 && skill < 2850) {
				dieOnlySukuna = true;
			}
			if (dieOnlySukuna && !(entity.isAlive())) {
				spawnGojoSatoru(world, entity);
			}
			ci.cancel();
		}
	}

	/** 生成乙骨忧太（死灭回游）替换原实体 */
	private static void spawnOkkotsuYutaCullingGame(LevelAccessor world, Entity original) {
		// Spawning is server work. On the client the helper does nothing, and the original is left
		// in place.
		if (world.isClientSide())
			return;
		if (!(world instanceof net.minecraft.server.level.ServerLevel)) {
			return;
		}

		EntityType<?> okkotsuType = JujutsucraftModEntities.OKKOTSU_YUTA_CULLING_GAME.get();
		Entity okkotsu = okkotsuType.spawn(
				(net.minecraft.server.level.ServerLevel) world,
				null,
				null,
				net.minecraft.core.BlockPos.containing(original.getX(), original.getY(), original.getZ()),
				MobSpawnType.MOB_SUMMONED,
				false, false);
		// If spawning fails, the original is not discarded either.
		if (okkotsu == null)
			return;

		// 1. 位置 + 朝向
		okkotsu.moveTo(original.getX(), original.getY(), original.getZ(),
				original.getYRot(), original.getXRot());
		// Carries the dying entity's current velocity over to the replacement.
		okkotsu.setDeltaMovement(original.getDeltaMovement());
		okkotsu.setYRot(original.getYRot());
		okkotsu.setXRot(original.getXRot());

		// 2. 同步身体朝向
		if (okkotsu instanceof LivingEntity replacement && original instanceof LivingEntity dying) {
			// Body and head are both set to the original's yaw rather than to its own body and
			// head rotations.
			replacement.yBodyRot = dying.getYRot();
			replacement.yHeadRot = dying.getYRot();
		}

		// 3. 拷贝装备和手持物品
		if (okkotsu instanceof LivingEntity replacement && original instanceof LivingEntity dying) {
			// Items go into the same slots they came from; only the four armour slots and both
			// hands are copied.
			replacement.setItemSlot(EquipmentSlot.HEAD, dying.getItemBySlot(EquipmentSlot.HEAD));
			replacement.setItemSlot(EquipmentSlot.CHEST, dying.getItemBySlot(EquipmentSlot.CHEST));
			replacement.setItemSlot(EquipmentSlot.LEGS, dying.getItemBySlot(EquipmentSlot.LEGS));
			replacement.setItemSlot(EquipmentSlot.FEET, dying.getItemBySlot(EquipmentSlot.FEET));
			replacement.setItemInHand(InteractionHand.MAIN_HAND, dying.getItemInHand(InteractionHand.MAIN_HAND));
			replacement.setItemInHand(InteractionHand.OFF_HAND, dying.getItemInHand(InteractionHand.OFF_HAND));
		}

		// 4. 短暂眩晕
		if (okkotsu instanceof LivingEntity replacement && original instanceof LivingEntity) {
			// Stun at amplifier 1, with the two flags turning off ambient mode and particles.
			replacement.addEffect(new MobEffectInstance(
					JujutsucraftModMobEffects.STUN.get(),
					60, // 3 秒短暂 stun
					1, false, false));
		}

		if (world instanceof net.minecraft.server.level.ServerLevel serverLevel)
			serverLevel.addFreshEntity(okkotsu);

		// 5. 移除原实体
		original.discard();
	}

	/** 生成五条悟替换原实体 */
	private static void spawnGojoSatoru(LevelAccessor world, Entity original) {
		// Same sequence as the Okkotsu helper, with GOJO_SATORU as the spawned type.
		if (world.isClientSide())
			return;
		if (!(world instanceof net.minecraft.server.level.ServerLevel)) {
			return;
		}

		EntityType<?> gojoType = JujutsucraftModEntities.GOJO_SATORU.get();
		Entity gojo = gojoType.spawn(
				(net.minecraft.server.level.ServerLevel) world,
				null,
				null,
				net.minecraft.core.BlockPos.containing(original.getX(), original.getY(), original.getZ()),
				MobSpawnType.MOB_SUMMONED,
				false, false);
		// A failed spawn returns before the discard, leaving the original in the level.
		if (gojo == null)
			return;

		// 1. 位置 + 朝向
		gojo.moveTo(original.getX(), original.getY(), original.getZ(),
				original.getYRot(), original.getXRot());
		gojo.setDeltaMovement(original.getDeltaMovement());
		gojo.setYRot(original.getYRot());
		gojo.setXRot(original.getXRot());

		// 2. 同步身体朝向
		if (gojo instanceof LivingEntity replacement && original instanceof LivingEntity dying) {
			replacement.yBodyRot = dying.getYRot();
			replacement.yHeadRot = dying.getYRot();
		}

		// 3. 拷贝装备和手持物品
		if (gojo instanceof LivingEntity replacement && original instanceof LivingEntity dying) {
			replacement.setItemSlot(EquipmentSlot.HEAD, dying.getItemBySlot(EquipmentSlot.HEAD));
			replacement.setItemSlot(EquipmentSlot.CHEST, dying.getItemBySlot(EquipmentSlot.CHEST));
			replacement.setItemSlot(EquipmentSlot.LEGS, dying.getItemBySlot(EquipmentSlot.LEGS));
			replacement.setItemSlot(EquipmentSlot.FEET, dying.getItemBySlot(EquipmentSlot.FEET));
			replacement.setItemInHand(InteractionHand.MAIN_HAND, dying.getItemInHand(InteractionHand.MAIN_HAND));
			replacement.setItemInHand(InteractionHand.OFF_HAND, dying.getItemInHand(InteractionHand.OFF_HAND));
		}

		// 4. 短暂眩晕
		if (gojo instanceof LivingEntity replacement && original instanceof LivingEntity) {
			replacement.addEffect(new MobEffectInstance(
					JujutsucraftModMobEffects.STUN.get(),
					60, // 3 秒短暂 stun
					1, false, false));
		}

		if (world instanceof net.minecraft.server.level.ServerLevel serverLevel)
			serverLevel.addFreshEntity(gojo);

		// 5. 移除原实体
		original.discard();
	}
}
