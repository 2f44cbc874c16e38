// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class ReturnEntitySizeProcedure {
	public static double execute(Entity entity) {
		return 0;
	}
}
