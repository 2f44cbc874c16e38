/*
 * Cancels callVisitorCap for the single key SukunaYutaRule.SUKUNA_YUTA_STRENGTHEN, so any
 * GameRules visitor walking the rule types never receives that rule, while all other keys pass
 * through.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the Sukuna/Yuta rule whenever game rule visitors walk the rule types,
 * so it is not listed by them.
 */
@Mixin(GameRules.class)
public abstract class MixinGameRulesHideSukunaYuta {

	private MixinGameRulesHideSukunaYuta() {}

	@Inject(method = "callVisitorCap",
	        at = @At("HEAD"),
	        cancellable = true)
	private static void rjjk$hideSukunaYutaRule(GameRules.GameRuleTypeVisitor visitor,
	                                            GameRules.Key<?> key,
	                                            GameRules.Type<?> type,
	                                            CallbackInfo ci) {
		// Compares by identity, so only that exact Key instance is hidden, not another key with an
		// equal name.
		if (key == SukunaYutaRule.SUKUNA_YUTA_STRENGTHEN) {
			ci.cancel();
		}
	}
}
