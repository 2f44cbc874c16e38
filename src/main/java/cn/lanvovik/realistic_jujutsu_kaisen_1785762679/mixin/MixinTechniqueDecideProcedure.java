package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.CursedEnergyMasteryHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mastery cost reduction for the cursed-technique activation path.
 *
 * <p>Implemented as a TAIL injection that scales the player's {@code PlayerSelectCurseTechniqueCost}
 * capability by {@link CursedEnergyMasteryHandler#getCostMultiplier} after {@link TechniqueDecideProcedure}
 * has computed it. Only server players are affected. With a multiplier of exactly 1.0 the cost is untouched.
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false)
public class MixinTechniqueDecideProcedure {

	/**
	 * TAIL runs after the original has written the cost, so this scales the final value rather
	 * than an input.
	 */
	@Inject(method = "execute", at = @At("TAIL"), remap = false)
	private static void rjjk$applyMasteryCostReduction(Entity entity, boolean passive, boolean physical, double cost,
			double playerCT, double playerSelect, String name, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer sp))
			return;
		double mult = CursedEnergyMasteryHandler.getCostMultiplier(sp);
		// A multiplier of exactly 1.0 skips the capability lookup and the sync packet.
		if (mult == 1.0)
			return;
		JujutsucraftModVariables.PlayerVariables pVars = sp
			.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (pVars == null)
			return;
		// Multiplies the stored value in place, so each run of execute scales the freshly computed
		// cost once; e.g. cost 100 with 0.8 gives 80.
		pVars.PlayerSelectCurseTechniqueCost *= mult;
		// Syncing sends the changed cost to the client.
		pVars.syncPlayerVariables(sp);
	}
}
