// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.LogicStartProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class LogicStartProcedure {
	public static boolean execute(Entity entity) {
		return false;
	}
}
