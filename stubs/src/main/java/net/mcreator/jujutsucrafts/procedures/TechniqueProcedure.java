// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.TechniqueProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.player.Player;

public class TechniqueProcedure {
	public static void setInfo(Player player, int selected, String name, double cost, boolean passive, boolean physical) {
	}
}
