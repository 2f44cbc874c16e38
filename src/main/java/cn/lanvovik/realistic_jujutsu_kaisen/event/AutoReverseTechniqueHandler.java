/*
 * Starts a reverse cursed technique effect on a hurt player who has enabled the auto toggle and
 * holds the high-grade advancement, then keeps it running for a fixed window. onLivingHurt hands
 * the player to tryAutoReverse. tryAutoReverse passes a chain of gates, stamps a retry time, and
 * applies the effect together with the PRESS_M flag and an AUTO_UNTIL deadline in the player's
 * persistent data. onLivingTick reads that deadline and keeps PRESS_M set while the effect lasts
 * and the deadline is ahead. Otherwise it removes the effect, clears PRESS_M and zeroes the
 * deadline, which ends tick work for that session.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class AutoReverseTechniqueHandler {
	/**
	 * Persistent-data key behind isEnabled and setEnabled, which AutomationHandler calls for its
	 * reverse toggle.
	 */
	public static final String AUTO_KEY = "rjjk_auto_rct";
	private static final String AUTO_UNTIL = "rjjk_auto_rct_until";
	private static final String RETRY_UNTIL = "rjjk_auto_rct_retry";
	private static final ResourceLocation HIGH_GRADE_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen", "reverse_cursed_technique_3");
	private static final ResourceLocation RCT2_ADVANCEMENT = new ResourceLocation("jujutsucraft", "reverse_cursed_technique_2");
	/**
	 * Used both as the effect length and as the AUTO_UNTIL offset, so both end together: applied
	 * at now 1000, the deadline becomes 1080.
	 */
	private static final int AUTO_DURATION = 80;
	/**
	 * Minimum gap between attempts, counted in the same time units as now.
	 */
	private static final long RETRY_COOLDOWN = 10;

	private AutoReverseTechniqueHandler() {
	}

	public static boolean isEnabled(ServerPlayer player) {
		return player.getPersistentData().m_128471_(AUTO_KEY);
	}

	public static void setEnabled(ServerPlayer player, boolean enabled) {
		player.getPersistentData().m_128379_(AUTO_KEY, enabled);
	}

	public static boolean hasHighGrade(ServerPlayer player) {
		return isAdvancementDone(player, HIGH_GRADE_ADVANCEMENT);
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			if (!isEnabled(player))
				return;
			tryAutoReverse(player);
		}
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			CompoundTag data = player.getPersistentData();
			long until = data.m_128454_(AUTO_UNTIL);
			// A deadline of zero or below means no auto session is running; the else branch below
			// writes 0, so each session is cleaned up once.
			if (until <= 0) {
				return;
			}
			boolean active = player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
			// If the effect was removed elsewhere before the deadline, the else branch still runs
			// and clears PRESS_M on the next tick.
			if (active && player.m_9236_().m_46467_() < until) {
				data.m_128379_("PRESS_M", true);
			} else {
				player.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
				data.m_128379_("PRESS_M", false);
				data.m_128356_(AUTO_UNTIL, 0);
			}
		}
	}

	private static void tryAutoReverse(ServerPlayer player) {
		if (!hasHighGrade(player))
			return;
		if (player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()))
			return;
		CompoundTag data = player.getPersistentData();
		long now = player.m_9236_().m_46467_();
		if (now < data.m_128454_(RETRY_UNTIL))
			return;
		// The retry time is written before the remaining gates, so a hit that fails them still
		// blocks new attempts for RETRY_COOLDOWN: a failed try at 500 allows the next one at 510.
		data.m_128356_(RETRY_UNTIL, now + RETRY_COOLDOWN);
		if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) || data.m_128459_("skill") != 0)
			return;
		if (player.m_21023_(JujutsucraftModMobEffects.STUN.get()))
			return;
		if (VoidReverseTechniqueHandler.isAffectedByUnlimitedVoid(player))
			return;

		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null)
			return;
		// Needs PlayerCursePowerFormer strictly above 150 and PlayerCursePower of at least 10: a
		// former value of 150 fails, while 151 with 10 passes.
		if (!(vars.PlayerCursePowerFormer > 150 && vars.PlayerCursePower >= 10))
			return;

		// Amplifier 1 with the Sukuna effect or the jujutsucraft reverse_cursed_technique_2
		// advancement, otherwise 0.
		int level = (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) || isAdvancementDone(player, RCT2_ADVANCEMENT)) ? 1 : 0;
		player.m_21195_(JujutsucraftModMobEffects.GUARD.get());
		data.m_128379_("PRESS_M", true);
		data.m_128356_(AUTO_UNTIL, now + AUTO_DURATION);
		player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), AUTO_DURATION, level, false, true), null);
	}

	/**
	 * Answers false when there is no server or no advancement is registered under the id, so an
	 * unknown advancement counts as not done.
	 */
	private static boolean isAdvancementDone(ServerPlayer player, ResourceLocation location) {
		var server = player.m_20194_();
		if (server == null)
			return false;
		var advancement = server.m_129889_().m_136041_(location);
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}
}
