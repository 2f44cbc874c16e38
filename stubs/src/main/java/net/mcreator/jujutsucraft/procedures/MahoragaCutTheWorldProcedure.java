// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MahoragaCutTheWorldProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Calls that the mod's mixins redirect or inject at inside this method; no effect on held state.
		RangeAttackProcedure.execute(world, x, y, z, entity);
	}
}
