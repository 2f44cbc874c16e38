// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class BlockDestroyAllDirectionProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity == null) return;
		// Reads that the mod's mixins redirect inside this method.
		CompoundTag data = entity.getPersistentData();
		double range = data.getDouble("BlockRange");
		boolean extinction = data.getBoolean("ExtinctionBlock");
	}
}
