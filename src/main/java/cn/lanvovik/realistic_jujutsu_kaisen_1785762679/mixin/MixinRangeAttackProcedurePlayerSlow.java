/*
 * Before the range attack procedure runs for a player on the server, removes the slow effect if
 * its amplifier is below 99.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 玩家发动范围攻击时，移除等级低于 99 的缓慢效果 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class MixinRangeAttackProcedurePlayerSlow {

	@Inject(method = "execute", at = @At("HEAD"), remap = false)
	private static void rjjk$playerSkillSlow(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity instanceof Player player) {
			// Client-side calls return early, so the removal happens only on the server.
			if (world.m_5776_()) {
				return;
			}
			MobEffectInstance slow = player.m_21124_(MobEffects.f_19597_);
			// Example: amplifier 3 is removed, while 99 or higher stays, and so does a missing
			// effect.
			if (slow != null && slow.m_19564_() < 99) {
				player.m_21195_(MobEffects.f_19597_);
			}
			return;
		}
	}
}
