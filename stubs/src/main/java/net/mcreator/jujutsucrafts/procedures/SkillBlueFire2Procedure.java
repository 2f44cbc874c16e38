// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.SkillBlueFire2Procedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SkillBlueFire2Procedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Calls that the mod's mixins redirect or inject at inside this method; no effect on held state.
		CompoundTag scratch = new CompoundTag();
		scratch.putDouble("x", x);
		scratch.m_128347_("x", x);
		ParticleGeneratorPProcedure.execute(world, x, y, z, entity, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
	}
}
