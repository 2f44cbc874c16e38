// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.EntityVeilOnEntityTickUpdateProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;

public class EntityVeilOnEntityTickUpdateProcedure {
	public static void processVeilBlock(LevelAccessor world, double x, double y, double z, CompoundTag entityData) {
	}
}
