// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.LocateRikaProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class LocateRikaProcedure {
	/** A plain lookup: true when a living Rika (either form) whose OWNER_UUID is the entity's is within 32 blocks of it. */
	public static boolean execute(LevelAccessor world, Entity entity) {
		if (world == null || entity == null)
			return false;
		String owner = entity.m_20149_();
		return !world.m_6443_(Entity.class, entity.m_20191_().m_82400_(32.0),
				e -> (e instanceof RikaEntity || e instanceof Rika2Entity) && e.m_6084_()
						&& owner.equals(e.getPersistentData().m_128461_("OWNER_UUID"))).isEmpty();
	}
}
