// Stand-in for the base mod's net.mcreator.jujutsucrafts.procedures.SkillLightningKickProcedure: only the members this mod calls.
package net.mcreator.jujutsucrafts.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class SkillLightningKickProcedure {
	public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
	}
}
