// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.MobSpawnerProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.level.LevelAccessor;

public class MobSpawnerProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, double radius) {
	}
}
