// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectStartedappliedProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class MythicalBeastAmberEffectEffectStartedappliedProcedure {
	public static void execute(Entity entity, double amplifier) {
		double num_level = 0;
	}
}
