/*
 * Adds two extra Bathynomus after the summon procedure returns, but only for an eligible caster on
 * a server level whose cnt1 counter is above 1. The hook does the filtering and the loop. The
 * spawn helper places each body from the caster's rotation and width, passes it to
 * SetRangedAmmoProcedure with the caster, sets its health, size and Strength, and launches it
 * along the caster's look.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.SummonBathynomusProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After {@link SummonBathynomusProcedure#execute} runs, spawns two extra Bathynomus beside the caster,
 * each with 500 hp, size 1.5, the caster's Strength amplifier and a launch velocity along the caster's look.
 *
 * Active for Chicxulub Dagon always, and for any entity with Ocean's Might unlocked.
 */
@Mixin(value = SummonBathynomusProcedure.class, remap = false)
public class MixinSummonBathynomusProcedure {

	/**
	 * Serves as both the max-health base value and the starting health, so each body spawns at
	 * full health.
	 */
	private static final double BATHYNOMUS_HP = 500.0;

	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void rjjk$chicxulubBathynomus(LevelAccessor world, Entity entity, CallbackInfo ci) {

		boolean eligible = entity instanceof ChicxulubDagonEntity
			|| SkillUnlockHandler.isOceanMightUnlocked(entity);
		if (!eligible)
			return;
		if (!(world instanceof ServerLevel serverLevel))
			return;
		// A cnt1 of 0 or 1 returns here, so no extra bodies appear until the counter is past 1.
		if (entity.getPersistentData().m_128459_("cnt1") <= 1.0)
			return;

		int extra = 2;
		// Both calls read the same owner state, so both bodies get the same spawn spot and differ
		// only in their random facing.
		for (int i = 0; i < extra; i++)
			rjjk$spawnBathynomus(serverLevel, entity);
	}

	/** One Bathynomus placed in front of and below the owner, with the 500-hp stat block and aim carried over. */
	@Unique
	private static void rjjk$spawnBathynomus(ServerLevel serverLevel, Entity owner) {
		// Yaw is shifted by 90 degrees so that cos and sin map onto the world x and z offsets.
		// Example: yaw 0, pitch 0 and width 0.6 give dis 2.6, so px = x + 0 and pz = z + 2.6.
		double yaw = Math.toRadians(owner.m_146908_() + 90.0F);
		double pitch = Math.toRadians(owner.m_146909_());
		double dis = 2.0 + owner.m_20205_();
		double px = owner.m_20185_() + Math.cos(yaw) * Math.cos(pitch) * dis;
		// The spot always sits 6 blocks below the owner, whatever the pitch.
		double py = owner.m_20186_() - 6.0;
		double pz = owner.m_20189_() + Math.sin(yaw) * Math.cos(pitch) * dis;

		Entity beast = JujutsucraftModEntities.BATHYNOMUS_GIGANTEUS.get()
			.m_20592_(serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
		if (beast == null)
			return;

		beast.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
		SetRangedAmmoProcedure.execute(owner, beast);
		if (beast instanceof LivingEntity le) {
			if (le.m_21051_(Attributes.f_22276_) != null)
				le.m_21051_(Attributes.f_22276_).m_22100_(BATHYNOMUS_HP);
			// Health is set after max health is raised, so the 500 fits under the new cap.
			le.m_21153_((float) BATHYNOMUS_HP);
			if (le.m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get()) != null)
				le.m_21051_((Attribute) JujutsucraftModAttributes.SIZE.get()).m_22100_(1.5);
			// Carry the owner's Strength amplifier over to every body.
			int amp = 0;
			if (owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_))
				amp = ol.m_21124_(MobEffects.f_19600_).m_19564_();
			// If the owner has no Strength, amp stays 0 and the body still gets Strength at
			// amplifier 0, lasting Integer.MAX_VALUE ticks with particles off.
			le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, amp, false, false));
		}
		// Scaling by 3 and then by 0.25 is a net factor of 0.75, so a unit look vector gives a
		// launch speed of 0.75.
		Vec3 look = owner.m_20154_().m_82490_(3.0).m_82490_(0.25);
		beast.getPersistentData().m_128347_("x_power", look.f_82479_);
		beast.getPersistentData().m_128347_("y_power", look.f_82480_);
		beast.getPersistentData().m_128347_("z_power", look.f_82481_);
		beast.m_20256_(look);
		serverLevel.m_7967_(beast);
	}
}
