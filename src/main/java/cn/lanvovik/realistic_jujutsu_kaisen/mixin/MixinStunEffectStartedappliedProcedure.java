/*
 * Cancels the upstream stun-start procedure outright for WindWitchNishimiyaEntity and
 * SukunaGojoEntity. For IshigoriRyuEntity it cancels only while the entity's persistent skill
 * value is 1205 or 1206, and every other entity gets the upstream handling.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.procedures.StunEffectStartedappliedProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 保护石流龙的 1205/1206 技能在 Stun 启动时不被中断。
 * <p>
 * 部分 boss 完全跳过 Stun 启动处理。
 */
@Mixin(value = StunEffectStartedappliedProcedure.class, remap = false)
public class MixinStunEffectStartedappliedProcedure {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$protectIshigoriChargeOnStunStart(LevelAccessor world, double x, double y, double z,
			Entity entity, double amplifier, CallbackInfo ci) {
		// 不受 Stun 限制的 boss
		if (entity instanceof WindWitchNishimiyaEntity || entity instanceof SukunaGojoEntity) {
			ci.cancel();
			return;
		}
		if (!(entity instanceof IshigoriRyuEntity))
			return;
		// getDouble yields 0 when the key is absent, so an Ishigori entity with no skill set falls
		// through to the normal stun start.
		var skill = entity.getPersistentData().getDouble("skill");
		if (skill == 1205 || skill == 1206) {
			// Only the start handler is skipped here; the per-tick stun handler is guarded in its
			// own mixin.
			ci.cancel();
		}
	}
}
