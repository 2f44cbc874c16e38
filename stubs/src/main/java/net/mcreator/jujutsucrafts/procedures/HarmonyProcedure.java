// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.HarmonyProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.player.Player;

public class HarmonyProcedure {
	public static boolean execute(Player player, int selected) {
		return false;
	}
}
