// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.ParticleGeneratorColorProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.level.LevelAccessor;

public class ParticleGeneratorColorProcedure {
	public static void execute(LevelAccessor world, double v1, double v2, double v3, double v4, double v5, double v6, double v7, double v8, double v9, double v10, String particle) {
	}
}
