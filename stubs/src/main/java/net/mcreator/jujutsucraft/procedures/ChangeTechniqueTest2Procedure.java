// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.ChangeTechniqueTest2Procedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ChangeTechniqueTest2Procedure {
	public static boolean execute(LevelAccessor world, double x, double y, double z, Entity entity, double playerCT, double playerSelect) {
		return false;
	}
}
