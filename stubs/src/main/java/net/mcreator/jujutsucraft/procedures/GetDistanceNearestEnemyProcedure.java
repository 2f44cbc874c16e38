// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.GetDistanceNearestEnemyProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GetDistanceNearestEnemyProcedure {
	public static double execute(LevelAccessor world, Entity entity) {
		return 0;
	}
}
