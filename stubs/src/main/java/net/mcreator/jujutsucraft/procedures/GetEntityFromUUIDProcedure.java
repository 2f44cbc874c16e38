// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class GetEntityFromUUIDProcedure {
	public static Entity execute(LevelAccessor world, String uuid) {
		if (!(world instanceof ServerLevel level) || uuid == null || uuid.isEmpty()) return null;
		try {
			return level.m_8791_(UUID.fromString(uuid));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
