// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MythicalBeastAmberEffectEffectExpiresProcedure {
	public static void execute(LevelAccessor world, Entity entity, double amplifier) {
		double num_level = 0;
	}
}
