// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.DaburaProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public class DaburaProcedure {
	public static boolean execute(LevelAccessor world, Player player, int selected) {
		return false;
	}
}
