// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.SpawnLevel4Procedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.level.LevelAccessor;

public class SpawnLevel4Procedure {
	public static boolean execute(LevelAccessor world) {
		return false;
	}
}
