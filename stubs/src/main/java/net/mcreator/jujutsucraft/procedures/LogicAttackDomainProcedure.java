// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LogicAttackDomainProcedure {
	public static boolean execute(LevelAccessor world, Entity entity, Entity entityiterator) {
		return false;
	}
}
