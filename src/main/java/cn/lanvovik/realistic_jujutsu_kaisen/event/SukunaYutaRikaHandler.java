package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import java.util.List;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.entity.MergedBeastAgitoEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives the unstable Sukuna's summons and healing:
 *  - HP at or below half: apply Reverse Cursed Technique, removed again at full HP;
 *  - strengthened Sukuna: Agito appears at 90% HP, Mahoraga and Rika at 80% HP;
 *  - otherwise all three appear as soon as he has a living target;
 *  - strengthened summons copy his max HP, armor, armor toughness, attack damage and effects;
 *    Rika additionally fires her copied technique (Hollow Purple) at a target within 24 blocks;
 *  - a summon that is killed cannot be respawned for 600 ticks, for each of the three summon
 *    kinds separately.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaYutaRikaHandler {

	public static final String RIKA_MARKER = "rjjk_sukuna_rika";
	/** Marker flagging every summon Sukuna spawns (Rika / Agito / Mahoraga). */
	public static final String SUMMON_MARKER = "rjjk_sukuna_summon";
	public static final String AGITO_MARKER = "rjjk_sukuna_agito";
	public static final String MAHORAGA_MARKER = "rjjk_sukuna_mahoraga";
	private static final double REVERSE_HEAL_HEALTH_RATIO = 0.5D;
	/** Skill id Rika has copied (0 = nothing yet). */
	public static final String COPIED_SKILL = "rjjk_rika_copied_skill";
	private static final String TECH_CD_KEY = "rjjk_rika_tech_cd";
	private static final float AGITO_HP_RATIO = 0.90f;
	private static final float MAHORAGA_RIKA_HP_RATIO = 0.80f;
	private static final String RIKA_UUID_KEY = "RIKA_UUID";
	private static final String AGITO_UUID_KEY = "rjjk_agito_uuid";
	private static final String MAHORAGA_UUID_KEY = "rjjk_mahoraga_uuid";
	private static final String RIKA_SUMMONED_KEY = "rjjk_rika_summoned";
	private static final String AGITO_SUMMONED_KEY = "rjjk_agito_summoned";
	private static final String MAHORAGA_SUMMONED_KEY = "rjjk_mahoraga_summoned";
	/** Game time of the last death of each summon kind – that kind can't respawn during the cooldown. */
	private static final String RIKA_DEATH_TIME_KEY = "rjjk_syu_rika_death_time";
	private static final String AGITO_DEATH_TIME_KEY = "rjjk_syu_agito_death_time";
	private static final String MAHORAGA_DEATH_TIME_KEY = "rjjk_syu_mahoraga_death_time";
	/** Respawn cooldown after a summon dies. */
	private static final long RESPAWN_COOLDOWN_TICKS = 600L;

	private static final double SUMMON_SPAWN_OFFSET = 3.0D;
	/** Search radius when looking for a surviving summon near Sukuna. */
	private static final double EXISTING_SCAN_RADIUS = 128.0D;
	private static final double RIKA_MODEL_SCALE = 2.5D;
	private static final double MAHORAGA_MODEL_SCALE = 2.5D;
	/** Mahoraga max HP. */
	private static final double MAHORAGA_HP = 1000.0D;
	/** Skill id of Hollow Purple. */
	private static final double SKILL_HOLLOW_PURPLE = 215.0D;
	private static final long TECH_CD_TICKS = 140L;
	private static final double TECH_RANGE = 24.0D;

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().f_46443_)
			return;
		LivingEntity entity = event.getEntity();
		if (entity instanceof SukunaYutaUnstableEntity sukuna) {
			tickSukunaSummon(sukuna);
			manageReverseHeal(sukuna);
		} else if (BossAttributeHandler.isSukunaYutaSummon(entity)) {
			tickSummon(entity);
		}
	}

	/**
	 * At or below half HP Sukuna gets Reverse Cursed Technique. The effect is removed once he is
	 * back at full HP.
	 */
	private static void manageReverseHeal(SukunaYutaUnstableEntity sukuna) {
		boolean hasReverse = sukuna.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		// The effect is added below half health and removed only at full health. In between, for
		// example at 70%, it is kept as it is, so healing does not stop halfway.
		if (sukuna.m_21233_() > 0 && sukuna.m_21223_() <= sukuna.m_21233_() * REVERSE_HEAL_HEALTH_RATIO) {
			if (!hasReverse)
				sukuna.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), -1,
						1, false, false), null);
		} else if (hasReverse && sukuna.m_21223_() >= sukuna.m_21233_()) {
			sukuna.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		}
	}

	/** Starts the respawn cooldown of a dead summon's kind on its (non-clone) owner. */
	@SubscribeEvent
	public static void onSummonDeath(LivingDeathEvent event) {
		if (event.getEntity().m_9236_().f_46443_)
			return;

		LivingEntity dead = event.getEntity();
		if (!BossAttributeHandler.isSukunaYutaSummon(dead))
			return;
		String ownerUuid = dead.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isEmpty())
			return;
		Entity owner = GetEntityFromUUIDProcedure.execute(dead.m_9236_(), ownerUuid);
		// Deaths of a clone's summons, or of summons whose owner cannot be found, start no
		// cooldown. The lookup needs the owner loaded in the same level.
		if (!(owner instanceof SukunaYutaUnstableEntity sukuna) || sukuna.isClone())
			return;
		// A dead summon starts that summon kind's respawn cooldown and clears its UUID so the
		// regular threshold logic can call it again once the cooldown expires.
		SummonKind kind = kindOfSummon(dead);
		if (kind == null) return;
		sukuna.getPersistentData().m_128356_(deathTimeKeyFor(kind), dead.m_9236_().m_46467_());
		// Only the UUID is cleared. The summoned flag stays set, so ensureSummon tries again once
		// the cooldown has run out.
		if (kind == SummonKind.RIKA)
			sukuna.getPersistentData().m_128473_(RIKA_UUID_KEY);
		else if (kind == SummonKind.AGITO)
			sukuna.getPersistentData().m_128473_(AGITO_UUID_KEY);
		else if (kind == SummonKind.MAHORAGA)
			sukuna.getPersistentData().m_128473_(MAHORAGA_UUID_KEY);
	}

	/** Which of Sukuna's three summons this is, read from its own marker; null if not one of them. */
	private static SummonKind kindOfSummon(LivingEntity summon) {
		CompoundTag data = summon.getPersistentData();
		// The checks run in a fixed order. An entity carrying more than one marker is reported as
		// the first match.
		if (data.m_128471_(RIKA_MARKER)) return SummonKind.RIKA;
		if (data.m_128471_(AGITO_MARKER)) return SummonKind.AGITO;
		if (data.m_128471_(MAHORAGA_MARKER)) return SummonKind.MAHORAGA;
		return null;
	}

	private static void tickSukunaSummon(SukunaYutaUnstableEntity sukuna) {
		if (!sukuna.m_6084_())
			return;
		// Clones summon nobody.
		if (sukuna.isClone()) return;
		boolean strengthened = SukunaYutaRule.isStrengthened(sukuna.m_9236_());
		// A max health of zero counts as full health, ratio 1.0, which keeps the division safe and
		// leaves the health-gated summons uncalled.
		float ratio = sukuna.m_21233_() > 0 ? sukuna.m_21223_() / sukuna.m_21233_() : 1.0f;
		if (strengthened) {
			// A strengthened Sukuna calls each summon at its own health threshold.
			ensureSummon(sukuna, ratio <= AGITO_HP_RATIO, AGITO_UUID_KEY, AGITO_SUMMONED_KEY, AGITO_MARKER,
					SummonKind.AGITO);
			ensureSummon(sukuna, ratio <= MAHORAGA_RIKA_HP_RATIO, MAHORAGA_UUID_KEY, MAHORAGA_SUMMONED_KEY,
					MAHORAGA_MARKER, SummonKind.MAHORAGA);
			ensureSummon(sukuna, ratio <= MAHORAGA_RIKA_HP_RATIO, RIKA_UUID_KEY, RIKA_SUMMONED_KEY, RIKA_MARKER,
					SummonKind.RIKA);
		} else {
			// Otherwise all three summons are called as soon as he has a living target.
			boolean hasTarget = sukuna.m_5448_() != null && sukuna.m_5448_().m_6084_();
			ensureSummon(sukuna, hasTarget, AGITO_UUID_KEY, AGITO_SUMMONED_KEY,
					AGITO_MARKER, SummonKind.AGITO);
			ensureSummon(sukuna, hasTarget, MAHORAGA_UUID_KEY, MAHORAGA_SUMMONED_KEY,
					MAHORAGA_MARKER, SummonKind.MAHORAGA);
			ensureSummon(sukuna, hasTarget, RIKA_UUID_KEY, RIKA_SUMMONED_KEY,
					RIKA_MARKER, SummonKind.RIKA);
		}
	}

	/**
	 * Once [thresholdMet] has been reached, keep the given [kind] of summon alive: reuse the
	 * recorded one or re-search nearby, otherwise spawn a new one unless the kind's death
	 * cooldown is still running.
	 */
	private static void ensureSummon(SukunaYutaUnstableEntity sukuna, boolean thresholdMet, String uuidKey,
			String summonedKey, String marker, SummonKind kind) {
		CompoundTag data = sukuna.getPersistentData();
		// The summoned flag latches. After the threshold has been met once, the summon is kept and
		// respawned even if Sukuna heals back above the ratio or loses his target.
		if (thresholdMet)
			data.m_128379_(summonedKey, true);
		if (!data.m_128471_(summonedKey))
			return;
		LivingEntity summon = getSummoned(sukuna, uuidKey, marker);
		if (summon == null) {
			// The stored UUID can be missing or stale, for example when the summon's chunk is
			// unloaded or its death cleared it. A nearby scan keyed on owner and marker stops a
			// duplicate from spawning.
			summon = findExistingSummon(sukuna, kind, marker);
			if (summon != null)
				data.m_128359_(uuidKey, summon.m_20149_());
		}
		if (summon != null) {
			syncSummonToSukuna(sukuna, summon, kind);
		} else {
			// No respawn for this kind while its death cooldown is running.
			String deathKey = deathTimeKeyFor(kind);
			long deathTime = data.m_128454_(deathKey);
			if (deathTime != 0L) {
				long elapsed = sukuna.m_9236_().m_46467_() - deathTime;
				// Example: a summon that died at game time 1000 can respawn from tick 1600 onward.
				// At tick 1599 the elapsed time is 599, so the call returns without spawning.
				if (elapsed < RESPAWN_COOLDOWN_TICKS) return;
				// A zero death time means no cooldown is pending. Once 600 ticks have passed the
				// key is removed, so later calls skip this check until the next death is recorded.
				data.m_128473_(deathKey);
			}
			summonNew(sukuna, kind);
		}
	}

	private static LivingEntity getSummoned(SukunaYutaUnstableEntity sukuna, String uuidKey, String marker) {
		String uuid = sukuna.getPersistentData().m_128461_(uuidKey);
		if (uuid.isEmpty())
			return null;
		Entity summon = GetEntityFromUUIDProcedure.execute(sukuna.m_9236_(), uuid);
		if (summon instanceof LivingEntity living && living.m_6084_())
			return living.getPersistentData().m_128471_(marker) ? living : null;
		return null;
	}

	/** Entity class of a summon kind. */
	private static Class<? extends LivingEntity> summonClass(SummonKind kind) {
		return switch (kind) {
			case RIKA -> Rika2Entity.class;
			case AGITO -> MergedBeastAgitoEntity.class;
			case MAHORAGA -> EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity.class;
		};
	}

	private static String deathTimeKeyFor(SummonKind kind) {
		return switch (kind) {
			case RIKA -> RIKA_DEATH_TIME_KEY;
			case AGITO -> AGITO_DEATH_TIME_KEY;
			case MAHORAGA -> MAHORAGA_DEATH_TIME_KEY;
		};
	}

	/**
	 * Find a living [kind] of summon belonging to this exact Sukuna within radius, keyed on
	 * OWNER_UUID + marker.
	 */
	private static LivingEntity findExistingSummon(SukunaYutaUnstableEntity sukuna, SummonKind kind, String marker) {
		if (!(sukuna.m_9236_() instanceof ServerLevel serverLevel)) return null;
		String ownerUuid = sukuna.m_20149_();
		Class<? extends LivingEntity> clazz = summonClass(kind);
		AABB box = new AABB(sukuna.m_20183_()).m_82400_(EXISTING_SCAN_RADIUS);
		List<? extends LivingEntity> found = serverLevel.m_6443_(clazz, box,
				e -> e.m_6084_()
						&& ownerUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))
						&& e.getPersistentData().m_128471_(marker));
		// If several match, the first one the level returns is adopted. Any others are left as
		// they are.
		return found.isEmpty() ? null : found.get(0);
	}

	private enum SummonKind { RIKA, AGITO, MAHORAGA }

	private static void summonNew(SukunaYutaUnstableEntity sukuna, SummonKind kind) {
		switch (kind) {
			case RIKA -> summonRika(sukuna);
			case AGITO -> summonAgito(sukuna);
			case MAHORAGA -> summonMahoraga(sukuna);
		}
	}

	/**
	 * Shared friend_num for a new summon: reuse Sukuna's value, or pick one and write it back
	 * to him so every summon joins the same group.
	 */
	private static double getOrInitFriendNum(SukunaYutaUnstableEntity sukuna) {
		double friendNum = sukuna.getPersistentData().m_128459_("friend_num");
		// Zero stands for "unset", so a group value is drawn once and then shared by every later
		// summon. Math.random() can return exactly 0.0, in which case a new value is drawn on the
		// next call.
		if (friendNum == 0.0D) {
			friendNum = Math.random();
			sukuna.getPersistentData().m_128347_("friend_num", friendNum);
		}
		return friendNum;
	}

	/** Place a freshly built summon beside Sukuna rather than inside him. */
	private static void spawnBeside(LivingEntity summon, LivingEntity sukuna) {
		// Adding 90 degrees to the yaw places the summon 3 blocks to Sukuna's side at the same
		// height, not on top of him.
		double yawRad = Math.toRadians(sukuna.m_146908_() + 90.0F);
		double spawnX = sukuna.m_20185_() + Math.cos(yawRad) * SUMMON_SPAWN_OFFSET;
		double spawnZ = sukuna.m_20189_() + Math.sin(yawRad) * SUMMON_SPAWN_OFFSET;
		summon.m_7678_(spawnX, sukuna.m_20186_(), spawnZ, sukuna.m_146908_(), sukuna.m_146909_());
	}

	private static void summonRika(SukunaYutaUnstableEntity sukuna) {
		if (!(sukuna.m_9236_() instanceof ServerLevel serverLevel)) return;
		double friendNum = getOrInitFriendNum(sukuna);
		Rika2Entity rika = new Rika2Entity(JujutsucraftModEntities.RIKA_2.get(), serverLevel);
		spawnBeside(rika, sukuna);
		// The entity is added to the level before its persistent tags are written. All of this
		// happens within the same server tick, before it is next ticked.
		serverLevel.m_7967_(rika);

		CompoundTag data = rika.getPersistentData();
		data.m_128359_("OWNER_UUID", sukuna.m_20149_());
		data.m_128347_("friend_num", friendNum);
		data.m_128347_("friend_num_worker", friendNum);
		data.m_128379_("JujutsuSorcerer", sukuna.getPersistentData().m_128471_("JujutsuSorcerer"));
		data.m_128379_("CurseUser", sukuna.getPersistentData().m_128471_("CurseUser"));
		data.m_128379_("Player", false);
		data.m_128379_(SUMMON_MARKER, true);
		data.m_128379_(RIKA_MARKER, true);
		// Rika's despawn counter starts clean.
		data.m_128347_("despawn_flag", 0.0D);
		sukuna.getPersistentData().m_128359_(RIKA_UUID_KEY, rika.m_20149_());

		applyRikaModelScale(rika);
		syncSummonToSukuna(sukuna, rika, SummonKind.RIKA);
	}

	/** Summon Merged Beast Agito into the same friend_num group. */
	private static void summonAgito(SukunaYutaUnstableEntity sukuna) {
		if (!(sukuna.m_9236_() instanceof ServerLevel serverLevel)) return;
		double friendNum = getOrInitFriendNum(sukuna);
		MergedBeastAgitoEntity agito = new MergedBeastAgitoEntity(JujutsucraftModEntities.MERGED_BEAST_AGITO.get(),
				serverLevel);
		spawnBeside(agito, sukuna);
		serverLevel.m_7967_(agito);

		CompoundTag data = agito.getPersistentData();
		data.m_128359_("OWNER_UUID", sukuna.m_20149_());
		data.m_128347_("friend_num", friendNum);
		data.m_128347_("friend_num2", friendNum);
		data.m_128347_("friend_num_worker", friendNum);
		data.m_128379_("Ambush", true);
		data.m_128379_("JujutsuSorcerer", sukuna.getPersistentData().m_128471_("JujutsuSorcerer"));
		data.m_128379_("CurseUser", sukuna.getPersistentData().m_128471_("CurseUser"));
		data.m_128379_("Player", false);
		data.m_128379_(SUMMON_MARKER, true);
		data.m_128379_(AGITO_MARKER, true);
		sukuna.getPersistentData().m_128359_(AGITO_UUID_KEY, agito.m_20149_());

		syncSummonToSukuna(sukuna, agito, SummonKind.AGITO);
	}

	/**
	 * Summon 8-Handled Sword Mahoraga into the same friend_num group, with OWNER_UUID and the
	 * Ambush flag set.
	 */
	private static void summonMahoraga(SukunaYutaUnstableEntity sukuna) {
		if (!(sukuna.m_9236_() instanceof ServerLevel serverLevel)) return;
		double friendNum = getOrInitFriendNum(sukuna);
		EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga = new EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity(
				JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get(), serverLevel);
		spawnBeside(mahoraga, sukuna);
		serverLevel.m_7967_(mahoraga);

		CompoundTag data = mahoraga.getPersistentData();
		data.m_128359_("OWNER_UUID", sukuna.m_20149_());
		data.m_128347_("friend_num", friendNum);
		data.m_128347_("friend_num2", friendNum);
		data.m_128347_("friend_num_worker", friendNum);
		data.m_128379_("Ambush", true);
		data.m_128379_("JujutsuSorcerer", sukuna.getPersistentData().m_128471_("JujutsuSorcerer"));
		data.m_128379_("CurseUser", sukuna.getPersistentData().m_128471_("CurseUser"));
		data.m_128379_("Player", false);
		data.m_128379_(SUMMON_MARKER, true);
		data.m_128379_(MAHORAGA_MARKER, true);
		sukuna.getPersistentData().m_128359_(MAHORAGA_UUID_KEY, mahoraga.m_20149_());

		syncSummonToSukuna(sukuna, mahoraga, SummonKind.MAHORAGA);
	}

	/** Force the 2.5× model scale on Rika. */
	private static void applyRikaModelScale(LivingEntity rika) {
		AttributeInstance sizeAttr = rika.m_21051_(JujutsucraftModAttributes.SIZE.get());
		if (sizeAttr != null && sizeAttr.m_22115_() != RIKA_MODEL_SCALE)
			sizeAttr.m_22100_(RIKA_MODEL_SCALE);
	}

	/** Force the 2.5× model scale on Mahoraga. */
	private static void applyMahoragaModelScale(LivingEntity mahoraga) {
		AttributeInstance sizeAttr = mahoraga.m_21051_(JujutsucraftModAttributes.SIZE.get());
		if (sizeAttr != null && sizeAttr.m_22115_() != MAHORAGA_MODEL_SCALE)
			sizeAttr.m_22100_(MAHORAGA_MODEL_SCALE);
	}

	/** Pull Sukuna's current target, HP, attributes and effects onto a summon. */
	private static void syncSummonToSukuna(SukunaYutaUnstableEntity sukuna, LivingEntity summon, SummonKind kind) {
		if (kind == SummonKind.RIKA) {
			// This runs on every sync, so cnt_connect is held at 0 for as long as Rika is owned.
			summon.getPersistentData().m_128347_("cnt_connect", 0.0D);
			applyRikaModelScale(summon);
		}
		if (kind == SummonKind.MAHORAGA) applyMahoragaModelScale(summon);
		LivingEntity sukunaTarget = sukuna.m_5448_();
		if (sukunaTarget != null && sukunaTarget.m_6084_() && summon instanceof Mob summonMob)
			summonMob.m_6710_(sukunaTarget);

		// Weak summons get fixed stats and skip the copying of Sukuna's attributes and effects.
		if (!SukunaYutaRule.isStrengthened(sukuna.m_9236_())) {
			applyWeakSummonStats(summon, kind);
			return;
		}

		// Mahoraga gets a fixed max HP.
		if (kind == SummonKind.MAHORAGA) {
			AttributeInstance mahoragaHealth = summon.m_21051_(Attributes.f_22276_);
			if (mahoragaHealth != null && mahoragaHealth.m_22115_() != MAHORAGA_HP) {
				mahoragaHealth.m_22100_(MAHORAGA_HP);
				// Also record the new max in rjjk_spec_max_health.
				summon.getPersistentData().m_128347_("rjjk_spec_max_health", MAHORAGA_HP);
				// Lowering max health does not clamp current health by itself, so health is
				// clamped here to keep it within the new maximum.
				if (summon.m_21223_() > summon.m_21233_())
					summon.m_21153_(summon.m_21233_());
			}
		} else {
			// Other summons copy Sukuna's base max HP.
			AttributeInstance sukunaHealth = sukuna.m_21051_(Attributes.f_22276_);
			AttributeInstance summonHealth = summon.m_21051_(Attributes.f_22276_);
			// Only the base value is copied. Modifiers on Sukuna's max health are not carried
			// over.
			if (sukunaHealth != null && summonHealth != null && summonHealth.m_22115_() != sukunaHealth.m_22115_()) {
				summonHealth.m_22100_(sukunaHealth.m_22115_());
				summon.getPersistentData().m_128347_("rjjk_spec_max_health", sukunaHealth.m_22115_());
				if (summon.m_21223_() > summon.m_21233_())
					summon.m_21153_(summon.m_21233_());
			}
		}

		// Armor, armor toughness and attack damage follow Sukuna's.
		syncAttribute(sukuna, summon, Attributes.f_22284_);
		syncAttribute(sukuna, summon, Attributes.f_22285_);
		syncAttribute(sukuna, summon, Attributes.f_22281_);

		// Match Sukuna's Strength level.
		MobEffectInstance sukunaStrength = sukuna.m_21124_(MobEffects.f_19600_);
		if (sukunaStrength != null) {
			MobEffectInstance summonStrength = summon.m_21124_(MobEffects.f_19600_);
			// Strength is overwritten whenever its level differs, including when the summon's
			// level is higher. The loop below only ever raises effect levels.
			if (summonStrength == null || summonStrength.m_19564_() != sukunaStrength.m_19564_())
				summon.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, sukunaStrength.m_19564_(), false, false), null);
		}

		// Every other status effect Sukuna carries is mirrored onto this summon at the same level,
		// unless the summon already has it at that level or higher.
		for (MobEffectInstance instance : sukuna.m_21220_()) {
			MobEffect effect = instance.m_19544_();
			// Effects the handler blocks for these bosses are not passed on, and neither is domain
			// expansion.
			if (BossAttributeHandler.shouldBlockSukunaYutaDebuff(effect)) continue; // blocked debuffs are not mirrored
			if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) continue; // domain expansion stays with Sukuna
			MobEffectInstance mine = summon.m_21124_(effect);
			if (mine == null || mine.m_19564_() < instance.m_19564_())
				summon.m_147215_(new MobEffectInstance(effect, -1, instance.m_19564_(), false, false), null);
		}
	}

	/** Copy one attribute value from Sukuna onto a summon if it differs (e.g. armor, damage). */
	private static void syncAttribute(SukunaYutaUnstableEntity sukuna, LivingEntity rika, Attribute attribute) {
		AttributeInstance sukunaAttr = sukuna.m_21051_(attribute);
		AttributeInstance rikaAttr = rika.m_21051_(attribute);
		if (sukunaAttr == null || rikaAttr == null) return;
		// The copy takes Sukuna's final value, including modifiers, and writes it as the summon's
		// base value. The summon's own modifiers then stack on top of it.
		double sukunaValue = sukunaAttr.m_22135_();
		if (rikaAttr.m_22115_() != sukunaValue) rikaAttr.m_22100_(sukunaValue);
	}

	/** Fixed stats for a non-strengthened Sukuna's summons: HP, armor, Strength and Resistance per kind. */
	private static void applyWeakSummonStats(LivingEntity summon, SummonKind kind) {
		double hp;
		double armor;
		int strengthAmp;
		switch (kind) {
			// Any other kind, meaning Rika, falls to the default branch: 2500 HP, 35 armor,
			// Strength level 64 and Resistance level 3.
			case AGITO -> { hp = 2000.0D; armor = 30.0D; strengthAmp = 59; }
			case MAHORAGA -> { hp = MAHORAGA_HP; armor = 30.0D; strengthAmp = 59; }
			default -> { hp = 2500.0D; armor = 35.0D; strengthAmp = 64; }
		}

		AttributeInstance hpAttr = summon.m_21051_(Attributes.f_22276_);
		if (hpAttr != null && hpAttr.m_22115_() != hp) {
			hpAttr.m_22100_(hp);
			if (summon.m_21223_() > summon.m_21233_())
				summon.m_21153_(summon.m_21233_());
		}
		AttributeInstance armorAttr = summon.m_21051_(Attributes.f_22284_);
		if (armorAttr != null && armorAttr.m_22115_() != armor)
			armorAttr.m_22100_(armor);
		MobEffectInstance strength = summon.m_21124_(MobEffects.f_19600_);
		if (strength == null || strength.m_19564_() != strengthAmp)
			summon.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strengthAmp, false, false), null);
		MobEffectInstance resistance = summon.m_21124_(MobEffects.f_19606_);
		if (resistance == null || resistance.m_19564_() != 3)
			summon.m_147215_(new MobEffectInstance(MobEffects.f_19606_, -1, 3, false, false), null);
	}

	/**
	 * Per-tick upkeep of a summon: it is discarded once its owning Sukuna is gone, it never
	 * keeps targeting its owner, another summon or an unstable Sukuna, and Rika fires her
	 * copied technique.
	 */
	private static void tickSummon(LivingEntity summon) {
		if (!summon.m_6084_()) return;
		Entity owner = GetEntityFromUUIDProcedure.execute(summon.m_9236_(), summon.getPersistentData().m_128461_("OWNER_UUID"));
		if (!(owner instanceof SukunaYutaUnstableEntity sukuna) || !sukuna.m_6084_()) {
			// A summon whose owner is missing, dead, or not an unstable Sukuna is discarded on its
			// next tick. This also applies while the owner is merely unloaded.
			summon.m_146870_();
			return;
		}
		if (summon instanceof Mob summonMob) {
			LivingEntity currentTarget = summonMob.m_5448_();
			// Switch such a target to Sukuna's current target, or clear it.
			if (currentTarget != null && (isSummonOwner(summon, currentTarget)
					|| BossAttributeHandler.isSukunaYutaSummon(currentTarget)
					|| BossAttributeHandler.isSukunaYutaUnstable(currentTarget))) {
				LivingEntity sukunaTarget = sukuna.m_5448_();
				summonMob.m_6710_(sukunaTarget != null && sukunaTarget.m_6084_() ? sukunaTarget : null);
			}
		}
		if (BossAttributeHandler.isSukunaYutaRika(summon))
			fireCopiedTechnique(summon);
	}

	/** True if [summon]'s OWNER_UUID points at [candidate]. */
	public static boolean isSummonOwner(LivingEntity summon, Entity candidate) {
		if (candidate == null || !candidate.m_6084_()) return false;
		String ownerUuid = summon.getPersistentData().m_128461_("OWNER_UUID");
		return !ownerUuid.isEmpty() && ownerUuid.equals(candidate.m_20149_());
	}

	/** Fire Rika's copied technique at her target, throttled by a cooldown and a range limit. */
	private static void fireCopiedTechnique(LivingEntity rika) {
		if (!(rika instanceof Mob rikaMob)) return;
		LivingEntity target = rikaMob.m_5448_();
		if (target == null || !target.m_6084_()) return;
		double skill = rika.getPersistentData().m_128459_(COPIED_SKILL);
		if (skill <= 0) return;
		long gameTime = rika.m_9236_().m_46467_();
		// TECH_CD_KEY holds the next allowed game time. If it is absent it reads as 0, so the
		// first cast is not blocked.
		if (gameTime < rika.getPersistentData().m_128454_(TECH_CD_KEY)) return;
		// The distance is compared squared to avoid a square root: 24 blocks gives 576.
		if (rika.m_20280_(target) > TECH_RANGE * TECH_RANGE) return;
		// The cooldown starts even when the copied skill is not Hollow Purple, so other skills
		// still use up the 140-tick window.
		rika.getPersistentData().m_128356_(TECH_CD_KEY, gameTime + TECH_CD_TICKS);
		// Only Hollow Purple emits a projectile here; other copied techniques currently no-op.
		if (Math.round(skill) == (long) SKILL_HOLLOW_PURPLE) fireHollowPurple(rika);
	}

	/**
	 * Spawn a Hollow Purple at Rika's body with her as its owner. Its HP scales with her Jump
	 * Boost level.
	 */
	private static void fireHollowPurple(LivingEntity rika) {
		if (!(rika.m_9236_() instanceof ServerLevel serverLevel)) return;

		PurpleEntity purple = new PurpleEntity(JujutsucraftModEntities.PURPLE.get(), serverLevel);
		// The projectile starts at half of Rika's eye height, not at her eyes.
		purple.m_7678_(rika.m_20185_(), rika.m_20186_() + rika.m_20192_() * 0.5D, rika.m_20189_(), rika.m_146908_(), rika.m_146909_());
		SetRangedAmmoProcedure.execute(rika, purple);
		MobEffectInstance jump = rika.m_21124_(MobEffects.f_19603_);
		// Example: Jump Boost level 2 gives 400 + 2 × 40 = 480 HP. Without the effect it is 400.
		double hp = 400.0D + (jump != null ? jump.m_19564_() : 0) * 40.0D;
		AttributeInstance healthAttr = purple.m_21051_(Attributes.f_22276_);
		if (healthAttr != null) healthAttr.m_22100_(hp);
		purple.m_21153_((float) hp);
		purple.getPersistentData().m_128347_("cnt6", 4.0D);
		purple.getPersistentData().m_128347_("size", 5.2D);
		AttributeInstance sizeAttr = purple.m_21051_(JujutsucraftModAttributes.SIZE.get());
		if (sizeAttr != null) sizeAttr.m_22100_(RIKA_MODEL_SCALE);
		serverLevel.m_7967_(purple);
	}

	/**
	 * Cancel damage to Sukuna or any of his summons whose ultimate source is an unstable Sukuna.
	 */
	@SubscribeEvent
	public static void onSummonFriendlyFire(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().f_46443_)
			return;
		LivingEntity victim = event.getEntity();
		if (!(victim instanceof SukunaYutaUnstableEntity) && !BossAttributeHandler.isSukunaYutaSummon(victim))
			return;
		Entity attacker = event.getSource().m_7639_();
		if (attacker == null)
			return;
		// Resolve to the ultimate owner so projectiles and summons reveal their real shooter
		// instead of just their direct source.
		Entity ultimateOwner = resolveUltimateOwner(attacker);
		// This also cancels damage between different unstable Sukunas, and damage from their
		// summons to each other.
		if (ultimateOwner instanceof SukunaYutaUnstableEntity) {
			event.setCanceled(true);
		}
	}

	private static Entity resolveUltimateOwner(Entity entity) {
		Entity current = entity;
		// A projectile is replaced by its shooter only when the shooter is a living entity.
		if (current instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity)
			current = projectile.m_19749_();
		// At most four OWNER_UUID hops are followed. The check against pointing to itself stops a
		// direct self-loop, and the hop limit stops longer cycles.
		for (int i = 0; i < 4; i++) {
			String ownerId = current.getPersistentData().m_128461_("OWNER_UUID");
			if (ownerId.isEmpty())
				break;
			Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerId);
			if (!(owner instanceof LivingEntity) || owner == current)
				break;
			current = owner;
		}
		return current;
	}

	private static double readCasterSkill(Entity entity) {
		if (entity instanceof LivingEntity living)
			return living.getPersistentData().m_128459_("skill");
		return 0.0D;
	}

	/**
	 * Record the skill of whoever hurts Rika as her copied technique, so she can re-fire it.
	 * Skills 4200..4206 are ignored.
	 */
	@SubscribeEvent
	public static void onRikaHurt(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().f_46443_)
			return;
		LivingEntity rika = event.getEntity();
		if (!BossAttributeHandler.isSukunaYutaRika(rika))
			return;
		double skill = readCasterSkill(event.getSource().m_7639_());
		// If the attacker has no skill, the direct source, such as a projectile, is tried next.
		if (skill <= 0)
			skill = readCasterSkill(event.getSource().m_7640_());
		// Skills in the range 4200 to 4206 are never copied and leave the previous copy in place.
		// A skill of 0 never overwrites it either.
		if (skill >= 4200 && skill <= 4206)
			skill = 0;
		if (skill > 0)
			rika.getPersistentData().m_128347_(COPIED_SKILL, skill);
	}
}
