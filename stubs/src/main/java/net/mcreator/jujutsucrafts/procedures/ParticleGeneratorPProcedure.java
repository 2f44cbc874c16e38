// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.ParticleGeneratorPProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class ParticleGeneratorPProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity, double v1, double v2, double v3, double v4, double v5, double v6, double v7, double v8, double v9, double v10, String particle) {
	}
}
