// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.SkillProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.LivingEntity;

public class SkillProcedure {
	public static void charge(LivingEntity entity, int amount, boolean flag) {
	}
}
