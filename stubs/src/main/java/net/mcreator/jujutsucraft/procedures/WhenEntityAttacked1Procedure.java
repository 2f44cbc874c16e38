// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.WhenEntityAttacked1Procedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

public class WhenEntityAttacked1Procedure {
	public static void execute(Event event, LevelAccessor world, DamageSource damagesource, Entity entity, double amount) {
		// The read that the mod's mixins redirect inside this method.
		if (entity instanceof LivingEntity living && JujutsucraftModMobEffects.INFINITY_EFFECT.isPresent()) {
			boolean infinity = living.hasEffect(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
		}
	}
}
