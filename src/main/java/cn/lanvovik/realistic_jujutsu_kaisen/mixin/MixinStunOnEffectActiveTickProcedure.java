package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.procedures.StunOnEffectActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: 保护石流龙的 1205/1206 技能免受眩晕。
 * <p>
 * 1205/1206 技能时，石流龙不受 Stun 效果影响：
 * <ul>
 * <li>每 tick 的 Stun 逻辑被跳过</li>
 * <li>cnt1 小于 10 时被强制设为 10</li>
 * </ul>
 * 部分 boss 完全跳过 Stun 每 tick 处理。
 */
@Mixin(value = StunOnEffectActiveTickProcedure.class, remap = false)
public class MixinStunOnEffectActiveTickProcedure {
	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void rjjk$protectIshigoriChargeOnStunTick(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		// 不受 Stun 限制的 boss
		if (entity instanceof WindWitchNishimiyaEntity || entity instanceof SukunaGojoEntity) {
			// These bosses skip the per-tick stun handling completely, matching the start hook.
			ci.cancel();
			return;
		}
		if (!(entity instanceof IshigoriRyuEntity))
			return;
		CompoundTag data = entity.getPersistentData();
		double skill = data.getDouble("skill");
		if (skill == 1205 || skill == 1206) {
			// cnt1 至少推进到 10
			if (data.getDouble("cnt1") < 10) {
				// Raising cnt1 to at least 10 moves the guarded skill on, even though the stun
				// tick itself is cancelled. A cnt1 already above 10 is left unchanged.
				data.putDouble("cnt1", 10);
			}
			ci.cancel();
		}
	}
}
