package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class RewardManager {

	public static final String GRADE_KEY = "rjjk_grade_level";
	public static final String FINGER_LEVEL_KEY = "rjjk_sukuna_buff_level";
	private static final String ACTIVE_REWARD_KEY = "rjjk_active_reward";

	// Legacy modifier UUIDs; any leftover modifiers with these ids are removed when a reward is applied.
	private static final UUID SUKUNA_HP_MOD = UUID.fromString("7b1d8f2c-3e5d-4a6f-9c3d-0e1b8a4f5d41");
	private static final UUID SUKUNA_ARMOR_MOD = UUID.fromString("7b1d8f2c-3e5d-4a6f-9c3d-0e1b8a4f5d42");

	// Sukuna finger curve: {maxHP, Strength amplifier, armor, maxCursePower}.
	private static final double[][] FINGER_BUFFS = {
			{ 80, 13, 10 , 4000 },
			{ 100, 15, 13, 5000 },
			{ 120, 20, 15 , 7000 },
			{ 140, 24, 18, 8000 },
			{ 150, 27, 20 , 10000 },
			{ 170, 29, 22, 12000 },
			{ 180, 31, 24 , 13000 },
			{ 190, 33, 26, 14000 },
			{ 200, 35, 28 , 15000 },
			{ 210, 37, 30, 17000 },
			{ 230, 38, 31, 18000 },
			{ 250, 40, 32, 19000 },
			{ 270, 42, 32, 19000 },
			{ 290, 44, 33 , 20000 },
			{ 310, 47, 34, 25000 },
			{ 330, 48, 35, 28000 },
			{ 350, 49, 36 , 29000 },
			{ 370, 51, 38, 30000 },
			{ 400, 54, 40, 35000 },
			{ 500, 59, 45, 40000 },
	};

	// Grade (special-grade sorcerer) tiers.
	private static final int GRADE_TOP = 1;
	private static final int GRADE_TRANSCEND = 2;

	// Advancements mirroring the grade tiers.
	private static final ResourceLocation TOP_GRADE_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen", "top_special_grade_sorcerer");
	private static final ResourceLocation TRANSCEND_GRADE_ADVANCEMENT = new ResourceLocation("realistic_jujutsu_kaisen", "transcend_special_grade_sorcerer");
	private static final String GRADE_CRITERION = "reward";

	// Grade reward tiers {maxHP, Strength amplifier, armor, maxCursePower}; a negative CE means the CE MAX is left alone.
	private static final double[] TOP_GRADE_REWARD = { 180, 29, 30, -1 };
	private static final double[] TRANSCEND_REWARD = { 300, 49, 35, -1 };
	// Maki Zenin overrides both grade tiers while the "Completely Physically Gifted" advancement is held.
	private static final double[] MAKI_TOP_GRADE_REWARD = { 180, 36, 30, -1 };
	private static final double[] MAKI_TRANSCEND_REWARD = { 300, 59, 35, -1 };
	private static final double MAKI_TECHNIQUE_ID = -1.0;
	private static final ResourceLocation MAKI_HEAVENLY_ADVANCEMENT =
			new ResourceLocation("jujutsucraft", "completely_physically_gifted");

	// Kashimo overrides the Transcend grade tier only; Maki takes priority.
	private static final double[] KASHIMO_TRANSCEND_REWARD = { 300, 44, 35, -1 };
	private static final double KASHIMO_TECHNIQUE_ID = 7.0;
	// Minimum CE MAX held by Transcend-grade players.
	private static final double TRANSCEND_CURSE_ENERGY_FLOOR = 10000.0;
	private static final double TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU = 20000.0;
	/** Jujutsucraft technique id for Okkotsu. */
	private static final double OKKOTSU_TECHNIQUE_ID = 5.0;

	// Technique-switch tracking: the last seen technique ids and CE, used to detect a runtime
	// technique change.
	private static final String TECH_SEEN_FLAG_KEY = "rjjk_tech_seen";
	private static final String TECH_SEEN1_KEY = "rjjk_tech_seen1";
	private static final String TECH_SEEN2_KEY = "rjjk_tech_seen2";
	private static final String TECH_PREV_POWER_KEY = "rjjk_tech_prev_power";
	private static final String TECH_PREV_MAX_KEY = "rjjk_tech_prev_max";
	private static final String TECH_GUARD_POWER_KEY = "rjjk_tech_guard_power";
	private static final String TECH_GUARD_MAX_KEY = "rjjk_tech_guard_max";
	private static final String TECH_GUARD_TICKS_KEY = "rjjk_tech_guard_ticks";
	private static final int TECH_GUARD_DURATION = 20;

	// Login curse-energy preservation: pool+MAX are snapshot at logout, restored at login, and
	// the pool is clamped back down to the snapshot for a short window after login.
	private static final String LOGOUT_POWER_KEY = "rjjk_logout_power";
	private static final String LOGOUT_MAX_KEY = "rjjk_logout_max";
	private static final String LOGIN_RESTORE_UNTIL_KEY = "rjjk_login_restore_until";
	private static final int LOGIN_RESTORE_TICKS = 60;

	// Kenjaku technique switch: CE, level, former CE and Strength are snapshot at the pick and
	// restored if the technique change is seen within the window.
	private static final String KJ_PENDING_KEY = "rjjk_kj_pending";
	private static final String KJ_TIME_KEY = "rjjk_kj_time";
	private static final String KJ_POWER_KEY = "rjjk_kj_power";
	private static final String KJ_MAX_KEY = "rjjk_kj_max";
	private static final String KJ_LEVEL_KEY = "rjjk_kj_level";
	private static final String KJ_FORMER_KEY = "rjjk_kj_former";
	private static final String KJ_STR_KEY = "rjjk_kj_str";
	private static final String KJ_TECH_KEY = "rjjk_kj_tech";
	private static final int KJ_WINDOW_TICKS = 100;

	private RewardManager() {}

	public static int getGradeLevel(Player player) {
		return player.getPersistentData().m_128451_(GRADE_KEY);
	}

	public static int getFingerLevel(Player player) {
		MobEffectInstance sukuna = player.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
		if (sukuna == null)
			return 0;
		int amp = sukuna.m_19564_();
		if (amp < 0)
			return 0;
		// Clamp so the tier index stays inside FINGER_BUFFS.
		return Math.min(amp, FINGER_BUFFS.length - 1) + 1;
	}

	/**
	 * The Strength amplifier of the reward tier this player would get, or -1 when no reward tier
	 * applies or the bipolar stone is powering the player.
	 */
	public static int getRewardStrengthAmplifier(Player player) {
		if (BipolarStoneHandler.isBipolarPowered(player))
			return -1;
		double[] reward = computeReward(player);
		// The amplifier is the second table entry, truncated to int.
		return reward == null ? -1 : (int) reward[1];
	}

	// ---- grade advancement -> persistent grade level ----

	public static void grantGradeAdvancement(ServerPlayer player, int grade) {
		// Transcend implies Top, so a grade of 2 completes both advancements.
		if (grade >= GRADE_TOP)
			grantAdvancement(player, TOP_GRADE_ADVANCEMENT);
		if (grade >= GRADE_TRANSCEND)
			grantAdvancement(player, TRANSCEND_GRADE_ADVANCEMENT);
	}

	/**
	 * The reverse of {@link #grantGradeAdvancement}: revoke every grade advancement above the given
	 * {@code grade}, so {@link #syncGradeFromAdvancements} does not re-promote the player.
	 */
	public static void revokeGradeAdvancement(ServerPlayer player, int grade) {
		// Revoking runs from the highest tier down, mirroring the order in which they were
		// granted.
		if (grade < GRADE_TRANSCEND)
			revokeAdvancement(player, TRANSCEND_GRADE_ADVANCEMENT);
		if (grade < GRADE_TOP)
			revokeAdvancement(player, TOP_GRADE_ADVANCEMENT);
	}

	/**
	 * Raise the stored grade from the completed grade advancements, never lowering it.
	 */
	public static void syncGradeFromAdvancements(ServerPlayer player) {
		int grade = 0;
		if (isAdvancementDone(player, TRANSCEND_GRADE_ADVANCEMENT))
			grade = GRADE_TRANSCEND;
		else if (isAdvancementDone(player, TOP_GRADE_ADVANCEMENT))
			grade = GRADE_TOP;
		// The stored grade only ever rises here. Lowering it takes an explicit write, and
		// revokeGradeAdvancement must run too, or the next sync would raise it again.
		if (grade > player.getPersistentData().m_128451_(GRADE_KEY))
			player.getPersistentData().m_128405_(GRADE_KEY, grade);
	}

	private static void grantAdvancement(ServerPlayer player, ResourceLocation location) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		Advancement adv = server.m_129889_().m_136041_(location);
		if (adv == null)
			return;
		player.m_8960_().m_135988_(adv, GRADE_CRITERION);
	}

	// Inverse of grantAdvancement.
	private static void revokeAdvancement(ServerPlayer player, ResourceLocation location) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return;
		Advancement adv = server.m_129889_().m_136041_(location);
		if (adv == null)
			return;
		player.m_8960_().m_135998_(adv, GRADE_CRITERION);
	}

	private static boolean isAdvancementDone(ServerPlayer player, ResourceLocation location) {
		MinecraftServer server = player.m_20194_();
		if (server == null)
			return false;
		Advancement adv = server.m_129889_().m_136041_(location);
		return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
	}

	// ---- reward application ----

	/** Re-evaluate and apply the best reward tier for this player. Server-side. */
	public static void refresh(Player player) {
		// Runs on the server only. Persistent data and attribute bases are authoritative there.
		if (player.m_9236_().f_46443_)
			return;

		// The bipolar stone replaces the grade/finger tiers: leave the powered player untouched.
		if (BipolarStoneHandler.isBipolarPowered(player))
			return;

		// Graded Maki is pinned to zero curse energy; other players get the Transcend CE floor.
		boolean makiZero = isMakiTechnique(player) && getGradeLevel(player) >= GRADE_TOP;
		// Graded Maki skips the Transcend CE floor, so the floor can never lift a MAX that is
		// pinned to zero.
		if (makiZero) {
			enforceMakiZeroCurseEnergy(player);
		} else {
			applyTranscendCurseEnergyFloor(player);
		}

		double[] reward = computeReward(player);
		// Signature of the applied tier: HP, Strength amplifier and armor.
		String sig = reward == null ? "NONE"
				: "R" + (long) reward[0] + "-" + (long) reward[1] + "-" + (long) reward[2];
		String prevSig = player.getPersistentData().m_128461_(ACTIVE_REWARD_KEY);
		// A stable tick means the signature is unchanged and the HP and armor base values still
		// equal the tier's. If anything else reset those stats, the check fails and the full apply
		// runs again. The comparison uses exact doubles, so stored base values must be exactly the
		// table entries.
		if (sig.equals(prevSig) && statsMatch(player, reward)) {
			// Stable tick: keep the CE MAX and Strength at the chosen tier.
			if (reward != null) {
				// A negative fourth entry, used by all grade tiers, leaves the CE MAX alone.
				// Graded Maki never gets the CE MAX raised, because that would undo the zero pin.
				if (!makiZero && reward[3] > 0)
					setCurseEnergy(player, reward[3]);
				enforceRewardStrength(player, reward[1]);
			}
			if (makiZero)
				enforceMakiZeroCurseEnergy(player);
			return;
		}
		applyReward(player, reward, sig, prevSig);
		// The zero pin runs again after applying the reward, so that nothing the reward set can
		// leave graded Maki with curse energy.
		if (makiZero)
			enforceMakiZeroCurseEnergy(player);
	}

	/**
	 * Chooses between the grade tier and the Sukuna finger tier and returns the one that ranks
	 * higher. It returns null only when the player has neither a grade nor the Sukuna effect. The
	 * returned array is one of the shared constants, so callers must never write into it.
	 */
	private static double[] computeReward(Player player) {
		int grade = getGradeLevel(player);
		double[] gradeReward = null;
		if (grade == GRADE_TOP) {
			gradeReward = isMakiHeavenlyRestriction(player) ? MAKI_TOP_GRADE_REWARD : TOP_GRADE_REWARD;
		} else if (grade == GRADE_TRANSCEND) {
			// Maki > Kashimo (Transcend-tier substitution only) > base.
			gradeReward = isMakiHeavenlyRestriction(player) ? MAKI_TRANSCEND_REWARD
					: isKashimoTechnique(player) ? KASHIMO_TRANSCEND_REWARD : TRANSCEND_REWARD;
		}
		int finger = getFingerLevel(player);
		double[] fingerReward = finger > 0 ? FINGER_BUFFS[finger - 1] : null;
		// Pick the higher of the grade and finger tiers by (strength, HP, armor).
		if (gradeReward == null) return fingerReward;
		if (fingerReward == null) return gradeReward;
		return rewardScore(fingerReward) > rewardScore(gradeReward) ? fingerReward : gradeReward;
	}

	// Lexicographic rank of a reward -- strength outranks HP outranks armor.
	private static long rewardScore(double[] reward) {
		// Packs the reward into one number so that Strength outranks HP and HP outranks armor. For
		// example, the top grade {180, 29, 30} scores 29,180,030, and finger tier 6 {170, 29, 22}
		// scores 29,170,022, so the grade wins. The packing only keeps this order while HP and
		// armor each stay below 1000.
		return (long) reward[1] * 1_000_000L + (long) reward[0] * 1_000L + (long) reward[2];
	}

	// Same rank as rewardScore, read back from a stored signature; -1 when there is none.
	private static long scoreOfSig(String sig) {
		if (sig != null && !sig.isEmpty() && !"NONE".equals(sig)) {
			try {
				// A signature looks like "R180-29-30". Dropping the leading letter leaves HP,
				// Strength and armor, in the same order that refresh writes them.
				String[] parts = sig.substring(1).split("-");
				long hp = Long.parseLong(parts[0]);
				long str = Long.parseLong(parts[1]);
				long armor = Long.parseLong(parts[2]);
				// This must use the same weighting as rewardScore, or comparing a stored tier with
				// a new one would give the wrong order.
				return str * 1_000_000L + hp * 1_000L + armor;
			} catch (RuntimeException e) {
				// If the stored signature is malformed, it counts as no previous rank. Any real
				// tier then ranks higher, which triggers a full heal.
				return -1L;
			}
		}
		return -1L;
	}

	// Strength amplifier stored in a signature; Integer.MIN_VALUE when there is none.
	private static int strengthOfSig(String sig) {
		if (sig != null && !sig.isEmpty() && !"NONE".equals(sig)) {
			try {
				return Integer.parseInt(sig.substring(1).split("-")[1]);
			} catch (RuntimeException e) {
				// Integer.MIN_VALUE means the downgrade check in applyReward fails for any real
				// Strength amplifier.
				return Integer.MIN_VALUE;
			}
		}
		return Integer.MIN_VALUE;
	}

	// True when the player's MaxHealth and Armor base values already equal the reward's.
	private static boolean statsMatch(Player player, double[] reward) {
		if (reward == null)
			return true;
		AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
		AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
		return hp != null && armor != null && hp.m_22115_() == reward[0] && armor.m_22115_() == reward[2];
	}

	private static void applyReward(Player player, double[] reward, String sig, String prevSig) {
		boolean prevWasReward = prevSig != null && !prevSig.isEmpty() && !"NONE".equals(prevSig);
		AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
		AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
		if (reward == null) {
			// No reward tier: drop legacy modifiers, and reset the stats only if a reward was active.
			if (hp != null && hp.m_22111_(SUKUNA_HP_MOD) != null)
				hp.m_22120_(SUKUNA_HP_MOD);
			if (armor != null && armor.m_22111_(SUKUNA_ARMOR_MOD) != null)
				armor.m_22120_(SUKUNA_ARMOR_MOD);
			// With no previous reward, the base stats and Strength are left alone. This keeps
			// values set by other sources when a player never had a tier.
			if (prevWasReward) {
				if (hp != null)
					hp.m_22100_(20.0);
				if (armor != null)
					armor.m_22100_(0.0);
				// Health is clamped to the lowered maximum so it can never stay above the restored
				// base of 20.
				player.m_21153_(Math.min(player.m_21223_(), player.m_21233_()));
				player.m_21195_(MobEffects.f_19600_);
			}
			// The finger level is stored as 0 when there is no tier, and as the current level when
			// there is one. Readers of FINGER_LEVEL_KEY therefore see 0 whenever no reward is
			// active.
			player.getPersistentData().m_128405_(FINGER_LEVEL_KEY, 0);
		} else {
			if (hp != null) {
				if (hp.m_22111_(SUKUNA_HP_MOD) != null)
					hp.m_22120_(SUKUNA_HP_MOD);
				hp.m_22100_(reward[0]);
			}
			if (armor != null) {
				if (armor.m_22111_(SUKUNA_ARMOR_MOD) != null)
					armor.m_22120_(SUKUNA_ARMOR_MOD);
				armor.m_22100_(reward[2]);
			}
			// Heal to full when the new tier ranks higher than the previous one.
			long rankBefore = scoreOfSig(prevSig);
			long rankAfter = rewardScore(reward);
			// A signature of "NONE", missing or malformed scores -1, so any reward counts as
			// higher and the player is healed to full.
			if (rankAfter > rankBefore)
				player.m_21153_(player.m_21233_());
			// On a downgrade, replace a Strength that came from the previous tier with the new tier's.
			boolean downgrade = prevWasReward && rankAfter < rankBefore;
			MobEffectInstance currentStrength = player.m_21124_(MobEffects.f_19600_);
			// A Strength effect is swapped out only if it is no stronger than the previous tier's.
			// A higher amplifier from another source is kept, and an active binding override is
			// never touched.
			if (downgrade && !player.getPersistentData().m_128471_("rjjk_binding_override") && currentStrength != null
					&& currentStrength.m_19564_() <= strengthOfSig(prevSig)) {
				player.m_21195_(MobEffects.f_19600_);
				// The effect has infinite duration (-1), is not ambient, hides its particles and
				// shows its icon. Removing the effect first is needed, because applying a lower
				// amplifier on top would not replace a higher one.
				player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, (int) reward[1], false, false, true), null);
			} else {
				enforceRewardStrength(player, reward[1]);
			}
			player.getPersistentData().m_128405_(FINGER_LEVEL_KEY, getFingerLevel(player));
			if (reward[3] > 0)
				setCurseEnergy(player, reward[3]);
		}
		// The signature is written last, so the next refresh compares against the tier that was
		// actually applied.
		player.getPersistentData().m_128359_(ACTIVE_REWARD_KEY, sig);
	}

	private static void setCurseEnergy(Player player, double value) {
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			// Sync happens only on change, which keeps the stable-tick path in refresh from
			// syncing every tick.
			if (vars.PlayerCursePowerMAX != value) {
				vars.PlayerCursePowerMAX = value;
				vars.syncPlayerVariables(player);
			}
		});
	}

	/** Floor the player's Strength at {@code strengthAmplifier}, unless a binding override is active. */
	private static void enforceRewardStrength(Player player, double strengthAmplifier) {
		if (player.getPersistentData().m_128471_("rjjk_binding_override"))
			return;
		MobEffectInstance current = player.m_21124_(MobEffects.f_19600_);
		// This only raises Strength and never lowers it. A stronger effect from elsewhere is kept.
		if (current != null && current.m_19564_() >= (int) strengthAmplifier)
			return;
		player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, (int) strengthAmplifier, false, false, true), null);
	}

	private static void applyTranscendCurseEnergyFloor(Player player) {
		if (getGradeLevel(player) != GRADE_TRANSCEND)
			return;
		double floor = isOkkotsuTechnique(player) ? TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU : TRANSCEND_CURSE_ENERGY_FLOOR;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			// This only raises the MAX up to the floor. It never lowers it and never touches the
			// pool.
			if (vars.PlayerCursePowerMAX < floor) {
				vars.PlayerCursePowerMAX = floor;
				vars.syncPlayerVariables(player);
			}
		});
	}

	/** On logout, snapshot the player's current CE pool and MAX. */
	public static void onPlayerLogout(Player player) {
		// The snapshot is taken from the live capability, so it must run before the capability
		// data is dropped at logout.
		if (player == null || player.m_9236_().f_46443_) return;
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap == null) return;

		CompoundTag pd = player.getPersistentData();
		pd.m_128347_(LOGOUT_POWER_KEY, cap.PlayerCursePower);
		pd.m_128347_(LOGOUT_MAX_KEY, cap.PlayerCursePowerMAX);
	}

	// During the post-login window, keep the pool at most the logout snapshot and the MAX at least it.
	private static void maintainLoginCurseRestore(Player player) {
		CompoundTag pd = player.getPersistentData();
		long until = pd.m_128454_(LOGIN_RESTORE_UNTIL_KEY);
		// A missing key reads as 0, so 0 or less means no restore window is open.
		if (until <= 0L)
			return;
		long now = player.m_9236_().m_46467_();
		// Once the window has passed, the key is removed, so later ticks return at the check
		// above.
		if (now > until) {
			pd.m_128473_(LOGIN_RESTORE_UNTIL_KEY);
			return;
		}
		if (!pd.m_128441_(LOGOUT_POWER_KEY)) {
			pd.m_128473_(LOGIN_RESTORE_UNTIL_KEY);
			return;
		}
		double savedPower = pd.m_128459_(LOGOUT_POWER_KEY);
		double savedMax = pd.m_128459_(LOGOUT_MAX_KEY);
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			boolean changed = false;
			// The pool is only pushed down and the MAX only pushed up, so regeneration after login
			// cannot exceed the logout pool during the window. A saved MAX of 0 or less is
			// ignored.
			if (vars.PlayerCursePower > savedPower) {
				vars.PlayerCursePower = savedPower;
				changed = true;
			}
			if (savedMax > 0.0 && vars.PlayerCursePowerMAX < savedMax) {
				vars.PlayerCursePowerMAX = savedMax;
				changed = true;
			}
			if (changed)
				vars.syncPlayerVariables(player);
		});
	}

	/**
	 * Detect a runtime technique change: outside the login window and for non-Okkotsu players, a
	 * recent Kenjaku switch restores its snapshot, any other change resets CE to natural.
	 */
	public static void preserveCurseAcrossTechniqueSwitch(Player player) {
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap == null)
			return;
		CompoundTag pd = player.getPersistentData();
		maintainLoginCurseRestore(player);
		// This is true from login until LOGIN_RESTORE_UNTIL_KEY, which is 60 ticks after login. A
		// technique change seen then is only recorded and does not reset curse energy. If the key
		// is missing it reads as 0, so the condition is false for any positive game time.
		boolean loginGrace = player.m_9236_().m_46467_() <= pd.m_128454_(LOGIN_RESTORE_UNTIL_KEY);
		// Graded Maki is pinned to zero elsewhere. Here the tracking is only re-seeded, so that
		// leaving Maki is not mistaken for a switch made earlier.
		if (isMakiTechnique(player) && getGradeLevel(player) >= GRADE_TOP) {
			pd.m_128473_(TECH_GUARD_POWER_KEY);
			pd.m_128473_(TECH_GUARD_MAX_KEY);
			pd.m_128473_(TECH_PREV_POWER_KEY);
			pd.m_128473_(TECH_PREV_MAX_KEY);
			pd.m_128405_(TECH_GUARD_TICKS_KEY, 0);
			pd.m_128379_(TECH_SEEN_FLAG_KEY, true);
			pd.m_128347_(TECH_SEEN1_KEY, cap.PlayerCurseTechnique);
			pd.m_128347_(TECH_SEEN2_KEY, cap.PlayerCurseTechnique2);
			return;
		}
		double t1 = cap.PlayerCurseTechnique;
		double t2 = cap.PlayerCurseTechnique2;
		// Nothing counts as a change until a baseline has been seen. This stops the first tick
		// after the data is created from resetting curse energy.
		boolean changed = pd.m_128471_(TECH_SEEN_FLAG_KEY)
				&& (t1 != pd.m_128459_(TECH_SEEN1_KEY) || t2 != pd.m_128459_(TECH_SEEN2_KEY));
		if (changed && !loginGrace && !isOkkotsuTechnique(player)) {
			if (isRecentKenjakuSwitch(player))
				finishKenjakuTechniqueSwitch(player);
			else
				resetCurseEnergyToNatural(player);
		}
		// The baseline is updated after the check, so each change is handled exactly once.
		pd.m_128379_(TECH_SEEN_FLAG_KEY, true);
		pd.m_128347_(TECH_SEEN1_KEY, t1);
		pd.m_128347_(TECH_SEEN2_KEY, t2);
		pd.m_128347_(TECH_PREV_POWER_KEY, cap.PlayerCursePower);
		pd.m_128347_(TECH_PREV_MAX_KEY, cap.PlayerCursePowerMAX);
	}

	public static void snapshotKenjakuTechniqueSwitch(Player player) {
		if (player.m_9236_().f_46443_)
			return;
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap == null)
			return;
		CompoundTag pd = player.getPersistentData();
		pd.m_128347_(KJ_POWER_KEY, cap.PlayerCursePower);
		pd.m_128347_(KJ_MAX_KEY, cap.PlayerCursePowerMAX);
		pd.m_128347_(KJ_LEVEL_KEY, cap.PlayerLevel);
		pd.m_128347_(KJ_FORMER_KEY, cap.PlayerCursePowerFormer);
		pd.m_128347_(KJ_TECH_KEY, cap.PlayerCurseTechnique);
		MobEffectInstance str = player.m_21124_(MobEffects.f_19600_);
		// A value of -1 records that there was no Strength. The restore step then skips Strength
		// entirely.
		pd.m_128405_(KJ_STR_KEY, str == null ? -1 : str.m_19564_());
		pd.m_128356_(KJ_TIME_KEY, player.m_9236_().m_46467_());
		pd.m_128379_(KJ_PENDING_KEY, true);
	}

	public static void restoreKenjakuSwitchSnapshot(Player player) {
		if (player.m_9236_().f_46443_)
			return;
		CompoundTag pd = player.getPersistentData();
		if (!pd.m_128471_(KJ_PENDING_KEY))
			return;
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			vars.PlayerCursePower = pd.m_128459_(KJ_POWER_KEY);
			vars.PlayerCursePowerMAX = pd.m_128459_(KJ_MAX_KEY);
			vars.PlayerLevel = pd.m_128459_(KJ_LEVEL_KEY);
			vars.PlayerCursePowerFormer = pd.m_128459_(KJ_FORMER_KEY);
			vars.syncPlayerVariables(player);
		});
		int strAmp = pd.m_128451_(KJ_STR_KEY);
		if (strAmp >= 0) {
			MobEffectInstance current = player.m_21124_(MobEffects.f_19600_);
			// Restoring only raises Strength back to the snapshot amplifier and never lowers a
			// current, stronger effect.
			if (current == null || current.m_19564_() < strAmp)
				player.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strAmp, false, false, true), null);
		}
	}

	private static boolean isRecentKenjakuSwitch(Player player) {
		CompoundTag pd = player.getPersistentData();
		if (!pd.m_128471_(KJ_PENDING_KEY))
			return false;
		// A change only counts as a Kenjaku switch if it is seen within 100 ticks of the snapshot.
		// A later change falls through to the natural reset.
		return player.m_9236_().m_46467_() - pd.m_128454_(KJ_TIME_KEY) <= KJ_WINDOW_TICKS;
	}

	/** On login, restore a pending Kenjaku snapshot and the logout CE snapshot, then re-seed the technique tracking. */
	public static void onPlayerLogin(Player player) {
		if (player.m_9236_().f_46443_) return;

		if (player.getPersistentData().m_128471_(KJ_PENDING_KEY)) {
			// The snapshot is restored and then cleared, so it is applied only once. The logout
			// snapshot below is applied after it, so the logout pool, and a positive logout MAX,
			// replace the values just restored.
			restoreKenjakuSwitchSnapshot(player);
			clearKenjakuSnapshot(player);
		}
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap == null) return;

		CompoundTag pd = player.getPersistentData();
		if (pd.m_128441_(LOGOUT_POWER_KEY)) {
			cap.PlayerCursePower = pd.m_128459_(LOGOUT_POWER_KEY);
			double savedMax = pd.m_128459_(LOGOUT_MAX_KEY);
			if (savedMax > 0.0)
				cap.PlayerCursePowerMAX = savedMax;
			cap.syncPlayerVariables(player);
			// This opens the 60-tick window that maintainLoginCurseRestore uses to hold the pool
			// down.
			pd.m_128356_(LOGIN_RESTORE_UNTIL_KEY, player.m_9236_().m_46467_() + LOGIN_RESTORE_TICKS);
		}
		// The tracking is re-seeded from the restored values, so the login itself is never seen as
		// a technique switch.
		pd.m_128379_(TECH_SEEN_FLAG_KEY, true);
		pd.m_128347_(TECH_SEEN1_KEY, cap.PlayerCurseTechnique);
		pd.m_128347_(TECH_SEEN2_KEY, cap.PlayerCurseTechnique2);
		pd.m_128347_(TECH_PREV_POWER_KEY, cap.PlayerCursePower);
		pd.m_128347_(TECH_PREV_MAX_KEY, cap.PlayerCursePowerMAX);
	}

	private static void finishKenjakuTechniqueSwitch(Player player) {
		restoreKenjakuSwitchSnapshot(player);
		clearKenjakuSnapshot(player);
		clearTechniqueSwitchCurseGuard(player);
	}

	private static void clearKenjakuSnapshot(Player player) {
		CompoundTag pd = player.getPersistentData();
		pd.m_128473_(KJ_PENDING_KEY);
		pd.m_128473_(KJ_TIME_KEY);
		pd.m_128473_(KJ_POWER_KEY);
		pd.m_128473_(KJ_MAX_KEY);
		pd.m_128473_(KJ_LEVEL_KEY);
		pd.m_128473_(KJ_FORMER_KEY);
		pd.m_128473_(KJ_STR_KEY);
		pd.m_128473_(KJ_TECH_KEY);
	}

	public static void discardKenjakuSnapshotIfUnchanged(Player player) {
		if (player.m_9236_().f_46443_)
			return;
		CompoundTag pd = player.getPersistentData();
		if (!pd.m_128471_(KJ_PENDING_KEY))
			return;
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		// If the technique still equals the one recorded at the snapshot, no switch happened, and
		// the pending snapshot is dropped.
		if (cap != null && cap.PlayerCurseTechnique == pd.m_128459_(KJ_TECH_KEY))
			clearKenjakuSnapshot(player);
	}

	/** Set the CE pool and MAX to the natural value derived from the former CE and level. */
	public static void resetCurseEnergyToNatural(Player player) {
		if (player.m_9236_().f_46443_)
			return;
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap == null)
			return;
		if (isMakiTechnique(player) && getGradeLevel(player) >= GRADE_TOP) {
			cap.PlayerCursePowerMAX = 0.0;
			cap.PlayerCursePower = 0.0;
			cap.syncPlayerVariables(player);
			clearTechniqueSwitchCurseGuard(player);
			return;
		}
		// The natural MAX is the former CE times the rounded value of (2 + level) / 1.1. For
		// example, former 100 at level 10 gives round(10.909) = 11, so 1100.
		double naturalMax = cap.PlayerCursePowerFormer * Math.round((2.0 + cap.PlayerLevel) / 1.1);
		// A zero or negative result keeps the current MAX instead of emptying the pool.
		if (naturalMax <= 0.0)
			naturalMax = cap.PlayerCursePowerMAX;
		if (getGradeLevel(player) == GRADE_TRANSCEND) {
			double floor = isOkkotsuTechnique(player) ? TRANSCEND_CURSE_ENERGY_FLOOR_OKKOTSU : TRANSCEND_CURSE_ENERGY_FLOOR;
			// Transcend players never drop below the CE floor: 10000, or 20000 for Okkotsu.
			naturalMax = Math.max(naturalMax, floor);
		}
		cap.PlayerCursePowerMAX = naturalMax;
		// The pool is filled to the new MAX.
		cap.PlayerCursePower = naturalMax;
		cap.syncPlayerVariables(player);
		// Clearing the guard also re-seeds the technique tracking, so this reset is not seen as
		// yet another switch.
		clearTechniqueSwitchCurseGuard(player);
	}

	public static void clearTechniqueSwitchCurseGuard(Player player) {
		CompoundTag pd = player.getPersistentData();
		pd.m_128405_(TECH_GUARD_TICKS_KEY, 0);
		pd.m_128473_(TECH_GUARD_POWER_KEY);
		pd.m_128473_(TECH_GUARD_MAX_KEY);
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap != null) {
			pd.m_128379_(TECH_SEEN_FLAG_KEY, true);
			pd.m_128347_(TECH_SEEN1_KEY, cap.PlayerCurseTechnique);
			pd.m_128347_(TECH_SEEN2_KEY, cap.PlayerCurseTechnique2);
			pd.m_128347_(TECH_PREV_POWER_KEY, cap.PlayerCursePower);
			pd.m_128347_(TECH_PREV_MAX_KEY, cap.PlayerCursePowerMAX);
		}
	}

	public static boolean isOkkotsuTechnique(Player player) {
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap != null && (cap.PlayerCurseTechnique == OKKOTSU_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == OKKOTSU_TECHNIQUE_ID))
			return true;
		// The copy state from the Okkotsu expansion also counts, even when neither technique slot
		// holds the Okkotsu id.
		return OkkotsuExpansionHandler.isOkkotsuCopyState(player);
	}

	private static boolean isKashimoTechnique(Player player) {
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		return cap != null && (cap.PlayerCurseTechnique == KASHIMO_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == KASHIMO_TECHNIQUE_ID);
	}

	// Maki technique plus the "Completely Physically Gifted" advancement.
	private static boolean isMakiHeavenlyRestriction(Player player) {
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (cap != null && (cap.PlayerCurseTechnique == MAKI_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == MAKI_TECHNIQUE_ID)) {
			// Only a server player has advancement progress, so the check is always false on any
			// other Player.
			if (player instanceof ServerPlayer serverPlayer) {
				MinecraftServer server = serverPlayer.m_20194_();
				if (server == null)
					return false;
				Advancement adv = server.m_129889_().m_136041_(MAKI_HEAVENLY_ADVANCEMENT);
				return adv != null && serverPlayer.m_8960_().m_135996_(adv).m_8193_();
			}
			return false;
		}
		return false;
	}

	public static boolean isMakiTechnique(Player player) {
		JujutsucraftModVariables.PlayerVariables cap = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		return cap != null && (cap.PlayerCurseTechnique == MAKI_TECHNIQUE_ID || cap.PlayerCurseTechnique2 == MAKI_TECHNIQUE_ID);
	}

	private static void enforceMakiZeroCurseEnergy(Player player) {
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			// Variables are only synced when a value actually changes, so calling this every tick
			// does not send a packet each time.
			if (vars.PlayerCursePowerMAX != 0.0 || vars.PlayerCursePower != 0.0) {
				vars.PlayerCursePowerMAX = 0.0;
				vars.PlayerCursePower = 0.0;
				vars.syncPlayerVariables(player);
			}
		});
	}
}
