// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.LogicItadoriModuloProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LogicItadoriModuloProcedure {
	public static boolean execute(LevelAccessor world, Entity entity) {
		return false;
	}
}
