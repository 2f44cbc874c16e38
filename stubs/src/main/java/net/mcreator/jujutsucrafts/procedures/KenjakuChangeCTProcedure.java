// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.KenjakuChangeCTProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class KenjakuChangeCTProcedure {
	public static void execute(LevelAccessor world, Entity entity) {
	}
}
