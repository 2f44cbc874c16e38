// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.PlayAnimationEntity2Procedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.minecraft.world.entity.Entity;

public class PlayAnimationEntity2Procedure {
	public static void execute(Entity entity, String name) {
	}
}
