// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

public class TechniqueDecideProcedure {
	/** Makes the slot the player's selection, with its cost and name: what the mod reads back after the call. */
	public static void execute(Entity entity, boolean passive, boolean physical, double cost, double playerCT, double playerSelect, String name) {
		if (entity == null)
			return;
		entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerSelectCurseTechnique = playerSelect;
			vars.PlayerSelectCurseTechniqueCost = cost;
			vars.PlayerSelectCurseTechniqueName = name;
		});
	}
}
