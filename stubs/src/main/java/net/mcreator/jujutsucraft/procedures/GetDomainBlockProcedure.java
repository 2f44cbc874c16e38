// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class GetDomainBlockProcedure {
	public static void execute(Entity entity) {
	}
}
