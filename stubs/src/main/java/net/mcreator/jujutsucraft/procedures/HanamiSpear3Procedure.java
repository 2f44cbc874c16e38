// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.HanamiSpear3Procedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class HanamiSpear3Procedure {
	public static void execute(LevelAccessor world, Entity entity) {
	}
}
