// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.OpenProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class OpenProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
		// Calls that the mod's mixins redirect or inject at inside this method; no effect on held state.
		CompoundTag scratch = new CompoundTag();
		scratch.putDouble("x", 0);
		scratch.m_128347_("x", 0);
	}
}
