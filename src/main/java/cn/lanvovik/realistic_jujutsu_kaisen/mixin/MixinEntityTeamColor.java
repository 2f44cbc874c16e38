/*
 * Overrides the team color of living entities that have SUB_LIGHT with a fixed yellow, returned
 * before the normal team lookup runs. Non-living entities, and living ones that fail the check,
 * fall through to the usual result.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <p>Gives living entities a yellow team color (and so a yellow glow) while
 * {@link ModMobEffects#SUB_LIGHT} is active.</p>
 */
@Mixin(Entity.class)
public class MixinEntityTeamColor {

	// Pure yellow
	private static final int RJJK_SUB_LIGHT_GLOW_COLOR = 0xFFFF00;

	/**
	 * Setting the return value at HEAD skips the rest of getTeamColor, so the entity's actual team
	 * membership is ignored when the check passes.
	 */
	@Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
	private void rjjk$yellowGlowForSubLight(CallbackInfoReturnable<Integer> cir) {
		Entity self = (Entity) (Object) this;
		if (!(self instanceof LivingEntity living))
			return;
		MobEffect subLight = ModMobEffects.SUB_LIGHT.get();
		if (subLight != null && living.m_21023_(subLight))
			cir.setReturnValue(RJJK_SUB_LIGHT_GLOW_COLOR);
	}
}
