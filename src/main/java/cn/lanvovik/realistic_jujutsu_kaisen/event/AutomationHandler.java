/*
 * Handles three automation toggles that are stored as booleans in the player's persistent data and
 * addressed by the TYPE_ ints, with the reverse toggle delegated to AutoReverseTechniqueHandler.
 * The extension path runs from onLivingAttack, on a physical hit against an infinity-like target,
 * into activateExtension, which refreshes EXT_UNTIL and marks EXT_OWNED only when it started the
 * amplification itself. On every tick, onLivingTick releases pending quick-domain PRESS_Z markers,
 * strips owned amplification once its window ends, and runs tickCounter for players with the
 * counter toggle on. triggerDomainExpansion and triggerDomainCancel both temporarily swap the
 * selected technique slot and share PRESS_Z_RELEASE_AT, so each one clears the other's marker.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyDomainAmplificationOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Auto-mode handler for the three automation toggles: reverse
 * (auto reverse cursed technique, delegated to {@link AutoReverseTechniqueHandler}),
 * extension (auto domain amplification on physical hits vs infinity-bearing targets)
 * and counter (auto domain expansion when idle and an enemy domain is within range).
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class AutomationHandler {
	/**
	 * Type ids accepted by isEnabled and setEnabled; any other value reads as disabled and cannot
	 * be set.
	 */
	public static final int TYPE_AUTO_REVERSE = 0;
	public static final int TYPE_AUTO_EXTENSION = 1;
	public static final int TYPE_AUTO_COUNTER = 2;

	public static final String EXT_KEY = "rjjk_auto_ext";
	public static final String COUNTER_KEY = "rjjk_auto_counter";

	private static final String EXT_UNTIL = "rjjk_auto_ext_until";
	/**
	 * Set only when activateExtension itself started the amplification, so onLivingTick removes
	 * only an amplification this handler owns.
	 */
	private static final String EXT_OWNED = "rjjk_auto_ext_owned";
	/**
	 * Time before which tickCounter does nothing; it is written only after a counter trigger.
	 */
	private static final String COUNTER_CD = "rjjk_auto_counter_cd";

	private static final long EXT_WINDOW = 20; // ticks after a hit the extension stays active.
	private static final double COUNTER_RADIUS = 32;
	/**
	 * Gap between counter triggers: a trigger at 500 allows the next one at 540.
	 */
	private static final long COUNTER_COOLDOWN = 40;

	private static final ResourceLocation MASTERY_AMPLIFICATION = new ResourceLocation("jujutsucraft", "mastery_domain_amplification");
	private static final ResourceLocation MASTERY_DOMAIN_EXPANSION = new ResourceLocation("jujutsucraft", "mastery_domain_expansion");

	// technique ids for which a domain expansion may be triggered.
	private static final Set<Integer> DOMAIN_TECHNIQUES = Set.of(
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 19, 20, 21,
			24, 26, 30, 32, 33, 34, 35, 39,
			41, 43, 44, 45, 46, 70, 71, 72, 73, 75,
			80, 81, 82, 83, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94,
			97, 98, 104, 105, 106, 107, 108, 109, 110, 112, 115, 116, 117,
			119, 120, 121, 122, 123, 124, 126, 128, 129, 130);

	/**
	 * The expansion marker and the cancel marker record which quick action is pending. Each
	 * trigger sets its own marker and clears the other, so at most one is set after a trigger, and
	 * both rely on the single PRESS_Z_RELEASE_AT.
	 */
	private static final String PRESS_Z_OWNED_KEY = "rjjk_quick_domain_press_z";
	private static final String PRESS_Z_RELEASE_AT = "rjjk_quick_domain_press_z_until";
	private static final String PRESS_Z_CANCEL_OWNED_KEY = "rjjk_quick_domain_cancel_z";
	/**
	 * Upper bound on how long a quick action stays pending; onLivingTick releases it earlier when
	 * the domain state changes.
	 */
	private static final long PRESS_Z_HOLD_TICKS = 60;

	private AutomationHandler() {
	}

	public static boolean isEnabled(ServerPlayer player, int type) {
		return switch (type) {
			case TYPE_AUTO_REVERSE -> AutoReverseTechniqueHandler.isEnabled(player);
			case TYPE_AUTO_EXTENSION -> player.getPersistentData().m_128471_(EXT_KEY);
			case TYPE_AUTO_COUNTER -> player.getPersistentData().m_128471_(COUNTER_KEY);
			default -> false;
		};
	}

	/**
	 * Returns false for an unknown type, or when reverse is being turned on without the high-grade
	 * advancement; turning reverse off skips that check.
	 */
	public static boolean setEnabled(ServerPlayer player, int type, boolean value) {
		switch (type) {
			case TYPE_AUTO_REVERSE -> {
				if (value && !AutoReverseTechniqueHandler.hasHighGrade(player))
					return false;
				AutoReverseTechniqueHandler.setEnabled(player, value);
			}
			case TYPE_AUTO_EXTENSION -> player.getPersistentData().m_128379_(EXT_KEY, value);
			case TYPE_AUTO_COUNTER -> player.getPersistentData().m_128379_(COUNTER_KEY, value);
			default -> {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------
	// auto domain extension
	// ---------------------------------------------------------------

	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void onLivingAttack(LivingAttackEvent event) {
		// The listener runs at highest priority and also receives canceled events, so the
		// extension still fires for attacks that another listener has already canceled.
		if (event.getEntity().m_9236_().m_5776_()) {
			return;
		}
		// The player here is the attacker; the hurt entity is the target that is checked for
		// infinity-like effects.
		Entity source = event.getSource().m_7639_();
		if (!(source instanceof ServerPlayer player))
			return;
		if (!player.getPersistentData().m_128471_(EXT_KEY))
			return;
		if (!isInfinityLike(event.getEntity()))
			return;
		if (!isPhysicalOrTaijutsu(player))
			return;
		activateExtension(player);
	}

	private static boolean isInfinityLike(Entity target) {
		if (!(target instanceof LivingEntity living))
			return false;
		return living.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get())
				|| living.m_21023_(ModMobEffects.HIGH_LIMITLESS.get())
				|| living.m_21023_(ModMobEffects.MICRO_SLASH.get())
				|| living.m_21023_(ModMobEffects.SKY_BOUNDARY.get());
	}

	private static boolean isPhysicalOrTaijutsu(ServerPlayer player) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars != null && vars.PhysicalAttack)
			return true;
		double skill = player.getPersistentData().m_128459_("skill");
		// Takes skill modulo 100 and rounds it: skill 101 gives 1 and counts, 105 gives 5 and does
		// not, and a negative skill keeps a negative remainder and fails.
		double select = Math.round(skill % 100.0);
		return select >= 0 && select <= 2;
	}

	private static void activateExtension(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// The window is refreshed on every qualifying hit, even when amplification is already
		// owned, so steady hits keep it alive: a hit at 300 pushes the end to 320.
		data.m_128356_(EXT_UNTIL, player.m_9236_().m_46467_() + EXT_WINDOW);
		if (data.m_128471_(EXT_OWNED))
			return;
		// An amplification that was started by other means is left unowned, so onLivingTick will
		// not strip it.
		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()))
			return;
		if (!canUseAmplification(player))
			return;
		// use the key procedure; ownership is only recorded if the amplification took effect.
		KeyDomainAmplificationOnKeyPressedProcedure.execute(player);
		data.m_128379_(EXT_OWNED, player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()));
	}

	private static boolean canUseAmplification(ServerPlayer player) {
		return player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())
				|| hasAdvancement(player, MASTERY_AMPLIFICATION);
	}

	// ---------------------------------------------------------------
	// auto domain counter
	// ---------------------------------------------------------------

	private static void tickCounter(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		long now = player.m_9236_().m_46467_();
		// Cooldown gate; COUNTER_CD is absent at first, so the first check passes.
		if (now < data.m_128454_(COUNTER_CD))
			return;
		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
			return;
		// only initiate a domain from an idle state, with no technique in use.
		if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) || data.m_128459_("skill") != 0)
			return;
		if (player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
				|| player.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())
				|| player.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get())
				|| player.m_21023_(JujutsucraftModMobEffects.STUN.get()))
			return;
		if (!canUseDomainExpansion(player))
			return;

		if (!(player.m_9236_() instanceof ServerLevel level))
			return;
		// Any living entity in the box other than the player that passes the filter and carries
		// the domain expansion effect counts as an enemy domain; no team or ally check is made.
		AABB box = player.m_20191_().m_82400_(COUNTER_RADIUS);
		boolean enemyDomain = !level.m_6443_(LivingEntity.class, box,
				e -> e != player && e.m_6084_() && e.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())).isEmpty();
		// The neutralization effect on the player also triggers a counter, even when no enemy
		// domain is found.
		if (!enemyDomain && !player.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get()))
			return;

		triggerDomainExpansion(player);
		// The cooldown starts after every attempt, whatever triggerDomainExpansion returned.
		data.m_128356_(COUNTER_CD, now + COUNTER_COOLDOWN);
	}

	/**
	 * whether the player has unlocked domain expansion AND the effective
	 * technique is one that can expand a domain.
	 */
	public static boolean canUseDomainExpansion(ServerPlayer player) {
		if (!hasDomainExpansionUnlock(player))
			return false;
		// The technique is rounded before the set lookup, so 20.4 is tested as 20; the
		// missing-capability value -999 is never in the set.
		int technique = (int) Math.round(effectiveTechnique(player));
		return DOMAIN_TECHNIQUES.contains(technique);
	}

	/** creative mode, the domain expansion mastery advancement, or the sukuna effect. */
	public static boolean hasDomainExpansionUnlock(ServerPlayer player) {
		return player.m_7500_()
				|| hasAdvancement(player, MASTERY_DOMAIN_EXPANSION)
				|| player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
	}

	/**
	 * quick domain expansion. Temporarily selects the domain expansion slot (20),
	 * runs the start-technique key procedure, restores the previous selection and
	 * marks the quick-domain PRESS_Z state for up to PRESS_Z_HOLD_TICKS.
	 */
	public static boolean triggerDomainExpansion(ServerPlayer player) {
		if (!hasDomainExpansionUnlock(player))
			return false;
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null)
			return false;
		// Slot 20 is selected only around the procedure call and is then restored, with a sync
		// after each change, so the player's own selection is unchanged afterwards.
		double previousSelect = vars.PlayerSelectCurseTechnique;
		vars.PlayerSelectCurseTechnique = 20;
		vars.syncPlayerVariables(player);
		KeyStartTechniqueOnKeyPressedProcedure.execute(
				player.m_9236_(),
				player.m_20185_(),
				player.m_20186_(),
				player.m_20189_(),
				player);
		vars.PlayerSelectCurseTechnique = previousSelect;
		vars.syncPlayerVariables(player);

		// onLivingTick releases PRESS_Z once the domain expansion effect is present
		// or the hold time has passed.
		CompoundTag data = player.getPersistentData();
		// Clearing the cancel marker drops any pending cancel, so the shared release time now
		// belongs to this expansion.
		data.m_128379_(PRESS_Z_OWNED_KEY, true);
		data.m_128379_(PRESS_Z_CANCEL_OWNED_KEY, false);
		data.m_128356_(PRESS_Z_RELEASE_AT, player.m_9236_().m_46467_() + PRESS_Z_HOLD_TICKS);
		return true;
	}

	/**
	 * quick domain cancel. Temporarily selects the domain cancel slot (21), runs the
	 * start-technique key procedure and restores the previous selection. The cancel
	 * marker is released once the domain_expansion mobeffect is gone, or after PRESS_Z_HOLD_TICKS.
	 */
	public static boolean triggerDomainCancel(ServerPlayer player) {
		// Unlike expansion, no unlock check is made here; only the capability has to be present.
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (vars == null)
			return false;
		double previousSelect = vars.PlayerSelectCurseTechnique;
		vars.PlayerSelectCurseTechnique = 21;
		vars.syncPlayerVariables(player);

		CompoundTag data = player.getPersistentData();
		KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
		vars.PlayerSelectCurseTechnique = previousSelect;
		vars.syncPlayerVariables(player);
		data.m_128379_(PRESS_Z_CANCEL_OWNED_KEY, true);
		data.m_128379_(PRESS_Z_OWNED_KEY, false);
		data.m_128356_(PRESS_Z_RELEASE_AT, player.m_9236_().m_46467_() + PRESS_Z_HOLD_TICKS);
		return true;
	}

	/** if a quick domain or cancel is pending, release PRESS_Z, reset the skill, drop the cursed technique effect and clear the markers. */
	public static void cancelDomainExpansion(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		// With neither marker set nothing is changed, so skill is not reset for a technique that
		// this handler did not start.
		if (!data.m_128471_(PRESS_Z_OWNED_KEY) && !data.m_128471_(PRESS_Z_CANCEL_OWNED_KEY))
			return;
		data.m_128379_("PRESS_Z", false);
		data.m_128347_("skill", 0);
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		data.m_128473_(PRESS_Z_OWNED_KEY);
		data.m_128473_(PRESS_Z_CANCEL_OWNED_KEY);
		data.m_128473_(PRESS_Z_RELEASE_AT);
	}

	public static double effectiveTechnique(Player player) {
		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// Returned when the capability is missing; callers compare it against technique ids and
		// never match it.
		if (vars == null)
			return -999;
		// SecondTechnique chooses PlayerCurseTechnique2 over the main technique.
		return vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().m_5776_()) {
			return;
		}
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		CompoundTag data = player.getPersistentData();

		// The expansion marker is released as soon as the domain effect appears or at the release
		// time: triggered at 1000, it is released by 1060 at the latest.
		if (data.m_128471_(PRESS_Z_OWNED_KEY)) {
			if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
					|| player.m_9236_().m_46467_() >= data.m_128454_(PRESS_Z_RELEASE_AT)) {
				// domain is up or the hold time ran out: release PRESS_Z.
				data.m_128379_("PRESS_Z", false);
				data.m_128473_(PRESS_Z_OWNED_KEY);
				data.m_128473_(PRESS_Z_RELEASE_AT);
			}
		}

		// The cancel marker waits for the opposite condition, the domain effect disappearing, with
		// the same time limit.
		if (data.m_128471_(PRESS_Z_CANCEL_OWNED_KEY)) {
			if (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
					|| player.m_9236_().m_46467_() >= data.m_128454_(PRESS_Z_RELEASE_AT)) {
				// domain is gone or the hold time ran out: release PRESS_Z.
				data.m_128379_("PRESS_Z", false);
				data.m_128473_(PRESS_Z_CANCEL_OWNED_KEY);
				data.m_128473_(PRESS_Z_RELEASE_AT);
			}
		}

		// Owned amplification ends when EXT_UNTIL has passed or the effect is already gone; in
		// both cases ownership is dropped, so the next qualifying hit can start a fresh one.
		if (data.m_128471_(EXT_OWNED)) {
			if (player.m_9236_().m_46467_() >= data.m_128454_(EXT_UNTIL)
					|| !player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
				player.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
				data.m_128379_(EXT_OWNED, false);
			}
		}
		// Counter checks run on every tick for enabled players, and COUNTER_CD inside tickCounter
		// limits how often they can fire.
		if (data.m_128471_(COUNTER_KEY)) {
			tickCounter(player);
		}
	}

	/**
	 * Answers false when there is no server or no advancement is registered under the id.
	 */
	private static boolean hasAdvancement(ServerPlayer player, ResourceLocation location) {
		var server = player.m_20194_();
		if (server == null)
			return false;
		var advancement = server.m_129889_().m_136041_(location);
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}
}
