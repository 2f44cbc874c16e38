/*
 * Drives a boss entity, three added techniques and two rage effects through Forge event hooks and
 * public entry points. The living-tick hook runs on the server only. It steers or detonates
 * black-hole-shot balls, and for the boss it keeps stats, a slowing aura, rage and an NPC skill
 * rotation. It also strips black-hole pull from entities flagged immune. A skill starts when an id
 * is written to the persistent "skill" value and the cursed-technique effect is granted; dispatch
 * routes that id to a cast method, and reset clears both. The hurt hook scales damage and swaps
 * the boss's rage effects, and cross-tick state lives in persistent NBT.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.HeavenlyTsukumoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.GarudaBallEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackOverheadSuperProcedure;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.mcreator.jujutsucrafts.procedures.EarthquakeProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scenario logic for Heavenly Tsukumo:
 * boss power-scaling, gravity pressure, NPC skill driver, three skill wrappers,
 * the reverse-star-rage wheel chain, and universal gravity immunity.
 *
 * NOTE: gravity pressure is applied as a ranged slow (vanilla Slowness) instead of a
 * push/pull.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class HeavenlyTsukumoHandler {

	/**
	 * Technique id that the player's active technique must equal for handleWheel to act.
	 */
	public static final double TECHNIQUE_TSUKUMO = 9.0;
	/**
	 * Wheel slots for the three skills; each skill id below is 900 plus its slot, e.g. 914 for
	 * slot 14.
	 */
	public static final double SLOT_SUPER_GRAVITY = 14.0;
	public static final double SLOT_EARTHQUAKE = 16.0;
	public static final double SLOT_BLACK_HOLE_SHOT = 17.0;

	/**
	 * Values written to the persistent "skill" key; dispatch handles exactly these three.
	 */
	public static final double SKILL_SUPER_GRAVITY = 914.0;
	public static final double SKILL_EARTHQUAKE = 916.0;
	public static final double SKILL_BLACK_HOLE_SHOT = 917.0;

	/**
	 * Amplifier 47 is Strength level 48, which casterStrengthLevel returns for the boss, giving
	 * its black holes 500 + 48 * 50 = 2900 health.
	 */
	private static final int BOSS_STRENGTH_AMP = 47;
	private static final double BOSS_MAX_HEALTH = 1700.0;
	private static final double BOSS_ARMOR = 40.0;
	private static final double BOSS_ARMOR_TOUGHNESS = 4.0;
	/**
	 * Half-width of the box searched around the boss, so the aura covers a cube about 61 blocks
	 * wide on each axis, not a sphere.
	 */
	private static final double GRAVITY_RADIUS = 30.0;
	/**
	 * Amplifier 1 is Slowness level II.
	 */
	private static final int GRAVITY_SLOW_AMP = 1;
	/**
	 * Counted ticks left before the NPC driver may take its next rotation step.
	 */
	private static final String NPC_SKILL_CD = "rjjk_heavenly_skill_cd";
	/**
	 * Rotation counter; a skill starts only when its value modulo 3 is 0.
	 */
	private static final String NPC_SKILL_ROT = "rjjk_heavenly_skill_rot";
	/**
	 * Set once the low-health black hole shot fires; nothing in this class clears it, so that shot
	 * fires once per boss.
	 */
	private static final String BLACK_HOLE_USED = "rjjk_heavenly_bh_used";
	/**
	 * Cleared on every tick the boss is not unstable, so each new unstable phase allows one more
	 * shot.
	 */
	private static final String BH_UNSTABLE_USED = "rjjk_heavenly_bh_unstable_used";
	/**
	 * 12000 ticks, ten minutes at 20 ticks per second.
	 */
	private static final int UNSTABLE_EXTEND_TICKS = 20 * 60 * 10;
	/**
	 * A meltdown with more than this many ticks left blocks the shot; once stretched to 12000 it
	 * stays blocked until 61 or fewer remain.
	 */
	private static final int BH_MELTDOWN_BLOCK_TICKS = 61;

	// Black hole shot: the ball flies in a straight line; on contact it spawns a black hole.
	private static final String BH_SHOT_MARKER = "rjjk_bh_shot_ball";
	/**
	 * Set before the black hole spawns, so the tick and hurt paths, which can both reach
	 * detonation, spawn only one hole.
	 */
	private static final String BH_SHOT_DONE = "rjjk_bh_shot_done";
	private static final String BH_SHOT_STRENGTH = "rjjk_bh_shot_strength";
	/**
	 * Marks a detonated ball kept alive as a hidden carrier; the tick hook then runs
	 * cleanupCarrierBall on it instead of steering it.
	 */
	public static final String BH_SHOT_CARRIER = "rjjk_bh_shot_carrier";
	/**
	 * Stored on the caster so a second cast while its ball is still flying is refused.
	 */
	private static final String BH_SHOT_BALL_UUID = "rjjk_bh_shot_uuid";
	/**
	 * Unit aim direction saved at cast time and reapplied on each tick of flight.
	 */
	private static final String BH_SHOT_DIR_X = "rjjk_bh_shot_dir_x";
	private static final String BH_SHOT_DIR_Y = "rjjk_bh_shot_dir_y";
	private static final String BH_SHOT_DIR_Z = "rjjk_bh_shot_dir_z";
	/**
	 * Ball position right after spawning, used to measure how far it has flown.
	 */
	private static final String BH_SHOT_START_X = "rjjk_bh_shot_start_x";
	private static final String BH_SHOT_START_Y = "rjjk_bh_shot_start_y";
	private static final String BH_SHOT_START_Z = "rjjk_bh_shot_start_z";
	/**
	 * At 4 blocks per tick the ball covers 24 blocks in about six ticks.
	 */
	private static final double BH_SHOT_MAX_DIST = 24.0;
	private static final double BH_SHOT_SPEED = 4.0;

	/**
	 * One-shot flags read and cleared by onLivingHurt: 0.7x on the next hit taken, 1.3x on the
	 * next hit dealt.
	 */
	private static final String NEXT_HURT_REDUCTION = "rjjk_reverse_next_hurt";
	private static final String NEXT_ATTACK_BONUS = "rjjk_reverse_next_attack";

	/**
	 * Checked on each tick; the boss gets it on its first init, and players keep it across death
	 * through onPlayerClone.
	 */
	public static final String GRAVITY_IMMUNE = "rjjk_gravity_immune";

	private HeavenlyTsukumoHandler() {
	}

	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		// Client ticks return at once, so all state below changes only on the server.
		if (event.getEntity().m_9236_().f_46443_)
			return;
		LivingEntity entity = event.getEntity();
		if (entity instanceof GarudaBallEntity ball) {
			// A flying shot ball returns here, so it never reaches the boss or immunity logic
			// below.
			if (ball.getPersistentData().m_128471_(BH_SHOT_MARKER)) {
				driveOrDetonateBlackHoleShotBall(ball);
				return;
			}
			// Carriers fall through; a GarudaBall is never the boss but may still carry the
			// immunity flag.
			if (ball.getPersistentData().m_128471_(BH_SHOT_CARRIER))
				cleanupCarrierBall(ball);
		}
		boolean isBoss = entity instanceof HeavenlyTsukumoEntity;
		if (isBoss) {
			ensureBossStats(entity);
			applyGravityPressure(entity);
			driveNpcSkills(entity);
			// During domain expansion star rage is pinned at amplifier 11 on every tick, which
			// undoes a swap to reverse rage made by the hurt hook within one tick.
			if (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
				maintainBossRage(entity, 11);
		}
		// Universal gravity immunity: any entity flagged GRAVITY_IMMUNE ignores black-hole pull.
		if (entity.getPersistentData().m_128471_(GRAVITY_IMMUNE))
			counteractGravityPull(entity);
	}

	// ---- Boss stats every tick ----
	private static void ensureBossStats(LivingEntity entity) {
		// Each attribute is set back to the boss value only when it differs, so changes made
		// elsewhere are undone on the next tick.
		AttributeInstance hp = entity.m_21051_(Attributes.f_22276_);
		if (hp != null && hp.m_22115_() != BOSS_MAX_HEALTH)
			hp.m_22100_(BOSS_MAX_HEALTH);
		AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
		if (armor != null && armor.m_22115_() != BOSS_ARMOR)
			armor.m_22100_(BOSS_ARMOR);
		AttributeInstance tough = entity.m_21051_(Attributes.f_22285_);
		if (tough != null && tough.m_22115_() != BOSS_ARMOR_TOUGHNESS)
			tough.m_22100_(BOSS_ARMOR_TOUGHNESS);
		// Keeps current health within the maximum after the maximum changes.
		if (entity.m_21223_() > entity.m_21233_())
			entity.m_21153_(entity.m_21233_());
		// First-tick init: full 1700 health and gravity immunity; the flag stops this from running
		// again, so later damage is not refilled.
		boolean init = entity.getPersistentData().m_128471_("rjjk_heavenly_init");
		if (!init) {
			entity.getPersistentData().m_128379_("rjjk_heavenly_init", true);
			entity.m_21153_((float) BOSS_MAX_HEALTH);
			entity.getPersistentData().m_128379_(GRAVITY_IMMUNE, true);
		}
		ensureStrength(entity, BOSS_STRENGTH_AMP);
	}

	private static void ensureStrength(LivingEntity entity, int amplifier) {
		MobEffectInstance cur = entity.m_21124_(MobEffects.f_19600_);
		// Reapplied whenever Strength is missing, at another amplifier or not at the -1 duration,
		// so a weaker or timed Strength is replaced on the next tick.
		if (cur == null || cur.m_19564_() != amplifier || cur.m_19557_() != -1)
			entity.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, amplifier, false, false, true), null);
	}

	// ---- Gravity pressure ----
	private static void applyGravityPressure(LivingEntity boss) {
		// Runs once every 20 ticks; the 60-tick Slowness outlasts the gap, so targets stay slowed
		// while inside the box.
		if (boss.f_19797_ % 20 != 0)
			return;
		AABB box = new AABB(boss.m_20183_()).m_82400_(GRAVITY_RADIUS);
		// Hits every other living entity in the box, with no friend or foe check.
		for (LivingEntity target : boss.m_9236_().m_6443_(LivingEntity.class, box, t -> t != boss && t.m_6084_()))
			target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, GRAVITY_SLOW_AMP, false, false));
	}

	private static void maintainBossRage(LivingEntity entity, int amplifier) {
		MobEffectInstance cur = entity.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		// Rewrites only when star rage is absent or at another amplifier, removing reverse rage
		// first so the two are not held together here.
		if (cur == null || cur.m_19564_() != amplifier) {
			entity.m_21195_(ModMobEffects.REVERSE_STAR_RAGE.get());
			entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), -1, amplifier, false, false), null);
		}
	}

	// ---- NPC skill driver ----
	private static void driveNpcSkills(LivingEntity entity) {
		// Only a Mob has a target, so a boss that is not a Mob skips the driver.
		if (!(entity instanceof Mob mob))
			return;
		CompoundTag pd = entity.getPersistentData();
		// 黑洞射击 is used once per unstable phase (unless under domain amplification)
		// and once when HP drops to 20% or below.
		boolean domainAmp = entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
		// Domain amplification masks the meltdown; either the unstable or the
		// cancel-cursed-technique effect counts as unstable.
		boolean unstable = !domainAmp && (entity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
				|| entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get()));
		if (!unstable)
			pd.m_128473_(BH_UNSTABLE_USED);
		// At or below 20% health (340 of 1700) the driver returns here on each tick, so the
		// rotation stops; the one-time shot fires first if meltdownTooLongForBlackHole allows,
		// even with no target or a skill still running.
		if (entity.m_21223_() <= entity.m_21233_() * 0.2F) {
			if (!pd.m_128471_(BLACK_HOLE_USED) && !meltdownTooLongForBlackHole(entity)) {
				pd.m_128379_(BLACK_HOLE_USED, true);
				beginNpcSkill(entity, SKILL_BLACK_HOLE_SHOT);
				if (unstable)
					extendMeltdownToTenMinutes(entity);
			}
			return;
		}
		LivingEntity target = mob.m_5448_();
		if (target == null || !target.m_6084_())
			return;
		// A nonzero skill means a cast is still running; the cooldown does not count down
		// meanwhile.
		if (pd.m_128459_("skill") != 0)
			return; // a skill is already resolving
		// Unstable branch: 黑洞射击 once, fire-and-forget.
		if (unstable && !pd.m_128471_(BH_UNSTABLE_USED) && !meltdownTooLongForBlackHole(entity)) {
			pd.m_128379_(BH_UNSTABLE_USED, true);
			beginNpcSkill(entity, SKILL_BLACK_HOLE_SHOT);
			extendMeltdownToTenMinutes(entity);
			return;
		}
		// Counts down only on ticks that reach this point, that is, with a live target and no
		// running skill.
		int cd = pd.m_128451_(NPC_SKILL_CD);
		if (cd > 0) {
			pd.m_128405_(NPC_SKILL_CD, cd - 1);
			return;
		}
		// Trace from zero: rot 0 casts and stores 1, then 100 cooldown ticks; rot 1 and 2 only
		// restart the cooldown; the stored 3 wraps to 0. Casts are therefore at least 303 counted
		// ticks apart.
		int rot = pd.m_128451_(NPC_SKILL_ROT) % 3;
		pd.m_128405_(NPC_SKILL_ROT, rot + 1);
		// The tick count's parity picks super gravity or earthquake.
		if (rot == 0)
			beginNpcSkill(entity, entity.f_19797_ % 2 == 0 ? SKILL_SUPER_GRAVITY : SKILL_EARTHQUAKE);
		pd.m_128405_(NPC_SKILL_CD, 100);
	}

	/**
	 * The id written here is what dispatch routes on; the cursed-technique effect is given at
	 * Integer.MAX_VALUE duration, and reset removes it.
	 */
	private static void beginNpcSkill(LivingEntity entity, double skill) {
		ResetCounterProcedure.execute(entity);
		entity.getPersistentData().m_128347_("skill", skill);
		entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
	}

	/**
	 * Stretches whichever meltdown effects are present to 12000 ticks; an effect that is absent is
	 * not added.
	 */
	private static void extendMeltdownToTenMinutes(LivingEntity entity) {
		extendEffect(entity, JujutsucraftModMobEffects.UNSTABLE.get());
		extendEffect(entity, JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
	}

	/**
	 * Keeps the current instance's amplifier and flags and swaps only the duration.
	 */
	private static void extendEffect(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
		MobEffectInstance cur = entity.m_21124_(effect);
		if (cur == null)
			return;
		entity.m_147215_(new MobEffectInstance(effect, UNSTABLE_EXTEND_TICKS,
				cur.m_19564_(), cur.m_19571_(), cur.m_19572_(), cur.m_19575_()), null);
	}

	/**
	 * Takes the longer remaining duration of the two meltdown effects, or 0 when neither is
	 * present, so a boss without them is never blocked.
	 */
	private static boolean meltdownTooLongForBlackHole(LivingEntity entity) {
		int duration = 0;
		MobEffectInstance unstable = entity.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get());
		if (unstable != null)
			duration = Math.max(duration, unstable.m_19557_());
		MobEffectInstance cancel = entity.m_21124_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
		if (cancel != null)
			duration = Math.max(duration, cancel.m_19557_());
		return duration > BH_MELTDOWN_BLOCK_TICKS;
	}

	// ---- Skill wrappers ----
	/** A: overhead super-gravity smash with squid-ink particles. */
	public static void castSuperGravitySmash(LivingEntity caster) {
		// Runs each time dispatch routes super gravity, with the ink drawn after the attack.
		AttackOverheadSuperProcedure.execute(caster.m_9236_(), caster);
		// Visual: ink at the smash position on every other counter tick.
		CompoundTag pd = caster.getPersistentData();
		// Ink appears only while cnt4 is positive and the integer part of cnt2 is even; a missing
		// x_pos, y_pos or z_pos falls back to the caster's position.
		if (pd.m_128459_("cnt4") > 0 && (int) pd.m_128459_("cnt2") % 2 == 0) {
			double px = pd.m_128441_("x_pos") ? pd.m_128459_("x_pos") : caster.m_20185_();
			double py = pd.m_128441_("y_pos") ? pd.m_128459_("y_pos") : caster.m_20186_();
			double pz = pd.m_128441_("z_pos") ? pd.m_128459_("z_pos") : caster.m_20189_();
			ParticleGeneratorProcedure.execute(caster.m_9236_(), 3, 24, 180, 0.1, px, px, py, py, pz, pz,
					"minecraft:squid_ink");
		}
	}

	/** B: great earthquake. Records the caster's position and facing on the first tick. */
	public static void castEarthquake(LivingEntity caster) {
		CompoundTag pd = caster.getPersistentData();
		// Origin and facing are saved only while cnt1 is 0; the earthquake procedure then runs
		// with the caster's live position on each call.
		if (pd.m_128459_("cnt1") == 0.0) {
			pd.m_128347_("x_pos", caster.m_20185_());
			pd.m_128347_("y_pos", caster.m_20186_());
			pd.m_128347_("z_pos", caster.m_20189_());
			pd.m_128347_("yaw", caster.m_146908_());
			pd.m_128347_("pitch", caster.m_146909_());
		}
		EarthquakeProcedure.execute(caster.m_9236_(), caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), caster);
	}

	/** C: 黑洞射击 — spawn a fast-flying GarudaBall projectile that spawns a black hole on contact. */
	public static void castBlackHoleShot(LivingEntity caster) {
		// Completes in a single dispatch: the ball is spawned and the skill reset in the same
		// call, and the tick hook takes over its flight.
		if (!(caster.m_9236_() instanceof ServerLevel level))
			return;
		CompoundTag pd = caster.getPersistentData();
		// If the previous ball is still alive and marked, the cast is dropped and the skill reset;
		// a detonated carrier has lost its marker and does not block.
		if (pd.m_128403_(BH_SHOT_BALL_UUID)) {
			Entity prev = level.m_8791_(pd.m_128342_(BH_SHOT_BALL_UUID));
			if (prev instanceof LivingEntity le && le.m_6084_() && le.getPersistentData().m_128471_(BH_SHOT_MARKER)) {
				reset(caster);
				return;
			}
		}
		Vec3 dir = aimDirection(caster);
		// Spawns 1.5 blocks ahead of the eyes, snapped to a block position, so the stored start is
		// where the ball actually appears.
		Vec3 spawn = caster.m_146892_().m_82549_(dir.m_82490_(1.5D));
		Entity spawned = JujutsucraftModEntities.GARUDA_BALL.get().m_262496_(level,
				BlockPos.m_274561_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_), MobSpawnType.MOB_SUMMONED);
		if (spawned instanceof LivingEntity ball) {
			ball.m_20242_(true);
			CompoundTag bpd = ball.getPersistentData();
			bpd.m_128379_(BH_SHOT_MARKER, true);
			bpd.m_128379_(BH_SHOT_DONE, false);
			// The ball's NBT counters are zeroed; OWNER_UUID holds the caster's UUID as a string,
			// which hitEnemy uses to skip the caster.
			bpd.m_128347_("skill", 0);
			bpd.m_128347_("despawn_flag", 0);
			bpd.m_128347_("friend_num", 0);
			bpd.m_128347_("cnt6", 0);
			bpd.m_128347_(BH_SHOT_DIR_X, dir.f_82479_);
			bpd.m_128347_(BH_SHOT_DIR_Y, dir.f_82480_);
			bpd.m_128347_(BH_SHOT_DIR_Z, dir.f_82481_);
			bpd.m_128347_(BH_SHOT_START_X, ball.m_20185_());
			bpd.m_128347_(BH_SHOT_START_Y, ball.m_20186_());
			bpd.m_128347_(BH_SHOT_START_Z, ball.m_20189_());
			String owner = caster.m_20149_();
			bpd.m_128359_("OWNER_UUID", owner);
			// Example: a caster with Strength amplifier 1 and no rage gives 2, so the ball gets
			// star rage amplifier 1 and later a hole with 600 health.
			int strength = casterStrengthLevel(caster);
			bpd.m_128347_(BH_SHOT_STRENGTH, strength);
			bpd.m_128347_("Strength", strength);
			// Random value in [0.5, 0.9), passed on to the black hole.
			double nameRanged = 0.5D + level.f_46441_.m_188500_() * 0.4D;
			bpd.m_128347_("NameRanged", nameRanged);
			ball.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), -1, Math.max(0, strength - 1), false, false), null);
			pd.m_128362_(BH_SHOT_BALL_UUID, ball.m_20148_());
			// Starting velocity is 4 blocks per tick along the aim; the tick hook reapplies it
			// until detonation.
			ball.m_20256_(dir.m_82490_(BH_SHOT_SPEED));
			ball.f_19864_ = true;
			// The tick handler drives the ball and detonates it on hit or at max range.
			reset(caster);
			return;
		}
		// A spawn that is not a LivingEntity ends the cast without a ball.
		reset(caster);
	}

	/**
	 * Picks the nearest living entity whose eyes are within 32 blocks and in front, where the dot
	 * of the look and the unit direction exceeds 0.25 (about 75 degrees off the look). It then
	 * aims eye to eye at that entity, or along the look if none qualifies.
	 */
	private static Vec3 aimDirection(LivingEntity caster) {
		Vec3 look = caster.m_20154_();
		LivingEntity target = null;
		// Starts at 32 squared (1024) because candidates are compared by squared distance.
		double best = 32.0 * 32.0;
		for (LivingEntity e : caster.m_9236_().m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(32.0D),
				e -> e != caster && e.m_6084_())) {
			Vec3 to = e.m_146892_().m_82546_(caster.m_146892_());
			double d = to.m_82556_();
			if (d < best && look.m_82526_(to.m_82541_()) > 0.25) {
				best = d;
				target = e;
			}
		}
		Vec3 dir = target != null ? target.m_146892_().m_82546_(caster.m_146892_()) : look;
		// A target at the caster's eye gives zero length, so the look is used; if that is zero
		// too, +Z is returned so no zero vector is normalized.
		if (dir.m_82556_() < 1.0e-6)
			dir = look;
		if (dir.m_82556_() < 1.0e-6)
			return new Vec3(0, 0, 1);
		return dir.m_82541_();
	}

	/**
	 * Detonates on contact with any living non-owner, a collision, a solid block at its position
	 * or 24 blocks of travel; otherwise it reapplies no-gravity and the stored velocity so nothing
	 * slows or bends the ball.
	 */
	private static void driveOrDetonateBlackHoleShotBall(LivingEntity ball) {
		CompoundTag pd = ball.getPersistentData();
		if (!pd.m_128471_(BH_SHOT_MARKER) || pd.m_128471_(BH_SHOT_DONE))
			return;
		double dx = ball.m_20185_() - pd.m_128459_(BH_SHOT_START_X);
		double dy = ball.m_20186_() - pd.m_128459_(BH_SHOT_START_Y);
		double dz = ball.m_20189_() - pd.m_128459_(BH_SHOT_START_Z);
		double traveled = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A collision stops the ball outside the block, so it counts at once; the block at the
		// ball's position only counts once the ball has moved away from its spawn point.
		boolean blocked = ball.f_19862_ || ball.f_19863_ || (traveled > 0.75 && hitBlock(ball));
		if (hitEnemy(ball) || blocked || traveled >= BH_SHOT_MAX_DIST) {
			detonateBlackHoleShotBall(ball);
			return;
		}
		double dirX = pd.m_128459_(BH_SHOT_DIR_X);
		double dirY = pd.m_128459_(BH_SHOT_DIR_Y);
		double dirZ = pd.m_128459_(BH_SHOT_DIR_Z);
		ball.m_20242_(true);
		ball.m_20334_(dirX * BH_SHOT_SPEED, dirY * BH_SHOT_SPEED, dirZ * BH_SHOT_SPEED);
		ball.f_19864_ = true;
	}

	private static boolean hitEnemy(LivingEntity ball) {
		// Compares UUID strings, so any living entity but the caster within 1.5 blocks, allies
		// included, sets it off.
		String owner = ball.getPersistentData().m_128461_("OWNER_UUID");
		return !ball.m_9236_().m_6443_(LivingEntity.class, ball.m_20191_().m_82400_(1.5D),
				e -> e != ball && e.m_6084_() && !e.m_20149_().equals(owner)).isEmpty();
	}

	private static boolean hitBlock(LivingEntity ball) {
		// Tests the block that contains the ball's position.
		BlockPos pos = BlockPos.m_274561_(ball.m_20185_(), ball.m_20186_(), ball.m_20189_());
		return ball.m_9236_().m_8055_(pos).m_280555_();
	}

	/**
	 * Repeats the tick path's checks because onLivingHurt calls this directly; clearing the marker
	 * moves the ball to the carrier branch.
	 */
	private static void detonateBlackHoleShotBall(LivingEntity ball) {
		if (!(ball.m_9236_() instanceof ServerLevel level))
			return;
		CompoundTag pd = ball.getPersistentData();
		if (!pd.m_128471_(BH_SHOT_MARKER) || pd.m_128471_(BH_SHOT_DONE))
			return;
		pd.m_128379_(BH_SHOT_DONE, true);
		pd.m_128379_(BH_SHOT_MARKER, false);
		// A missing or zero strength falls back to 1.
		int strength = (int) pd.m_128459_(BH_SHOT_STRENGTH);
		if (strength <= 0)
			strength = 1;
		spawnBlackHole(level, ball, strength);
	}

	/**
	 * Spawns the hole at the ball's vertical center, names the ball rather than the caster as its
	 * owner, and turns the ball into its carrier.
	 */
	private static void spawnBlackHole(ServerLevel level, LivingEntity carrier, int strengthLevel) {
		double x = carrier.m_20185_();
		double y = carrier.m_20186_() + carrier.m_20206_() * 0.5D;
		double z = carrier.m_20189_();
		Entity bh = JujutsucraftModEntities.BLACK_HOLE.get().m_262496_(level,
				BlockPos.m_274561_(x, y, z), MobSpawnType.MOB_SUMMONED);
		if (bh == null)
			return;
		CompoundTag bpd = bh.getPersistentData();
		bpd.m_128347_("cnt6", 30);
		bpd.m_128347_("Strength", strengthLevel);
		// cleanupCarrierBall searches for a hole whose OWNER_UUID matches the ball's UUID exactly.
		bpd.m_128359_("OWNER_UUID", carrier.m_20149_());
		double nameRanged = carrier.getPersistentData().m_128459_("NameRanged");
		// A stored value of 0 falls back to 0.5.
		bpd.m_128347_("NameRanged_ranged", nameRanged != 0 ? nameRanged : 0.5D);
		bpd.m_128379_(BH_SHOT_CARRIER, true);
		if (bh instanceof Mob m)
			m.m_21557_(true);
		if (bh instanceof LivingEntity le) {
			// Black hole gets max health, health, size and strength scaled by the shot strength.
			double hp = 500.0D + strengthLevel * 50.0D;
			AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
			if (maxHp != null)
				maxHp.m_22100_(hp);
			le.m_21153_((float) hp);
			AttributeInstance size = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
			if (size != null)
				size.m_22100_(8.0D);
			le.m_147215_(new MobEffectInstance(MobEffects.f_19600_, -1, strengthLevel, false, false), null);
		}
		// Random yaw in [0, 360) degrees.
		bh.m_146922_(level.f_46441_.m_188501_() * 360f);
		level.m_8767_(ParticleTypes.f_123765_, x, y, z, 60, 2.0D, 2.0D, 2.0D, 0.1D);
		// Keep the ball as a hidden, motionless carrier while its black hole lives.
		carrier.m_20242_(true);
		carrier.m_6842_(true);
		carrier.getPersistentData().m_128379_(BH_SHOT_CARRIER, true);
		carrier.m_20256_(Vec3.f_82478_);
		// A max health of 100000 and a full heal keep the carrier from dying while its hole lives.
		AttributeInstance carrierHp = carrier.m_21051_(Attributes.f_22276_);
		if (carrierHp != null)
			carrierHp.m_22100_(100_000.0);
		carrier.m_21153_(carrier.m_21233_());
	}

	/**
	 * Every 20 ticks, discards the carrier once no hole it owns lies within a 24-block box; a hole
	 * that drifts farther counts as gone.
	 */
	private static void cleanupCarrierBall(LivingEntity ball) {
		if (ball.f_19797_ % 20 != 0)
			return;
		boolean holeAlive = !ball.m_9236_().m_6443_(LivingEntity.class, ball.m_20191_().m_82400_(24.0D),
				e -> isBlackHole(e) && ball.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))).isEmpty();
		if (!holeAlive)
			ball.m_146870_();
	}

	/**
	 * Returns the higher of the Strength and star rage levels (amplifier + 1), at least 1.
	 * Example: Strength amplifier 47 with star rage amplifier 9 gives 48.
	 */
	private static int casterStrengthLevel(LivingEntity caster) {
		MobEffectInstance boost = caster.m_21124_(MobEffects.f_19600_);
		int level = boost != null ? boost.m_19564_() + 1 : 0;
		MobEffectInstance rage = caster.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get());
		if (rage != null)
			level = Math.max(level, rage.m_19564_() + 1);
		return Math.max(1, level);
	}

	// ---- Skill click dispatch ----
	public static boolean dispatch(LevelAccessor world, double x, double y, double z, Entity entity) {
		// Returns false when the stored skill is none of the three and true otherwise, including
		// when a locked player's skill is only reset.
		if (!(entity instanceof LivingEntity caster))
			return false;
		double skill = entity.getPersistentData().m_128459_("skill");
		if (!(skill == SKILL_SUPER_GRAVITY || skill == SKILL_EARTHQUAKE || skill == SKILL_BLACK_HOLE_SHOT))
			return false;
		if (!isSkillAllowed(caster)) {
			reset(caster);
			return true;
		}
		if (skill == SKILL_SUPER_GRAVITY)
			castSuperGravitySmash(caster);
		else if (skill == SKILL_EARTHQUAKE)
			castEarthquake(caster);
		else
			castBlackHoleShot(caster);
		return true;
	}

	/** Players need the celestial body unlock for these three skills; non-players always may use them. */
	public static boolean isSkillAllowed(LivingEntity entity) {
		// A player passes only with the celestial body unlock from SkillUnlockHandler.
		if (entity instanceof Player player)
			return SkillUnlockHandler.isCelestialBodyUnlocked(player);
		return true;
	}

	/**
	 * Zeroes the skill id and removes the cursed-technique effect; called by the black hole shot
	 * and by a denied dispatch.
	 */
	private static void reset(LivingEntity entity) {
		entity.getPersistentData().m_128347_("skill", 0);
		entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	// ---- Wheel: Tsukumo slots 14/16/17 ----
	private static final double[] SLOTS = {SLOT_SUPER_GRAVITY, SLOT_EARTHQUAKE, SLOT_BLACK_HOLE_SHOT};
	/**
	 * Only the black hole shot has a cost, 5000.
	 */
	private static final double[] COSTS = {0.0, 0.0, 5000.0};
	/**
	 * Translation keys, matched to SLOTS and COSTS by index.
	 */
	private static final String[] NAMES = {
			"jujutsu.technique.rjjk_super_gravity_smash",
			"jujutsu.technique.rjjk_great_earthquake",
			"jujutsu.technique.rjjk_black_hole_shot"
	};

	/**
	 * Acts only for a server player with the unlock whose active technique, chosen by the
	 * SecondTechnique flag, is 9; otherwise it returns false.
	 */
	public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
		if (!(player instanceof ServerPlayer) || vars == null)
			return false;
		if (!SkillUnlockHandler.isCelestialBodyUnlocked(player))
			return false; // 割天未解锁则绝招不可见
		double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
		if (tech != TECHNIQUE_TSUKUMO)
			return false;
		double cur = vars.PlayerSelectCurseTechnique;
		// With noChangeTechnique set, the current slot is selected again in place when it is one
		// of the three.
		if (vars.noChangeTechnique) {
			if (cur == SLOT_SUPER_GRAVITY || cur == SLOT_EARTHQUAKE || cur == SLOT_BLACK_HOLE_SHOT)
				return setSlot(player, tech, cur);
			return false;
		}
		// Sneaking steps backward through the slots.
		double target = nextSlot(cur, player.m_6144_());
		if (target < 0)
			return false;
		return setSlot(player, tech, target);
	}

	private static boolean setSlot(Player player, double tech, double slot) {
		int idx = indexOf(slot);
		if (idx < 0)
			return false;
		// Only the black hole shot is not a physical technique.
		boolean physical = slot != SLOT_BLACK_HOLE_SHOT;
		// The black hole shot is passed as non-physical and the other two as physical; cost and
		// name come from the same index.
		TechniqueDecideProcedure.execute(player, false, physical, COSTS[idx], tech, slot,
				Component.m_237115_(NAMES[idx]).getString());
		return true;
	}

	/**
	 * Forward order is 10, 14, 16, 17, 20, and sneaking walks it backward, returning 10 or 20 at
	 * the ends and -1 for a slot outside it. Example: from 16, forward gives 17 and sneaking gives
	 * 14.
	 */
	private static double nextSlot(double cur, boolean sneak) {
		if (!sneak) {
			if (cur == 10.0) return SLOT_SUPER_GRAVITY;
			if (cur == SLOT_SUPER_GRAVITY) return SLOT_EARTHQUAKE;
			if (cur == SLOT_EARTHQUAKE) return SLOT_BLACK_HOLE_SHOT;
			if (cur == SLOT_BLACK_HOLE_SHOT) return 20.0;
			return -1;
		} else {
			if (cur == 20.0) return SLOT_BLACK_HOLE_SHOT;
			if (cur == SLOT_BLACK_HOLE_SHOT) return SLOT_EARTHQUAKE;
			if (cur == SLOT_EARTHQUAKE) return SLOT_SUPER_GRAVITY;
			if (cur == SLOT_SUPER_GRAVITY) return 10.0;
			return -1;
		}
	}

	private static int indexOf(double slot) {
		for (int i = 0; i < SLOTS.length; i++)
			if (SLOTS[i] == slot)
				return i;
		return -1;
	}

	// ---- Reverse Star Rage (30% -> 60% -> 100% -> off) ----
	public static void useReverseStarRage(Player player) {
		// Cycles reverse rage from none to amplifier 2, 5 and 9 (shown as 30%, 60% and 100%), then
		// off; any other amplifier, such as the boss's 11, also turns it off. Star rage is removed
		// first on every use.
		CompoundTag pd = player.getPersistentData();
		player.m_21195_(JujutsucraftModMobEffects.STAR_RAGE.get());
		int amp = currentReverseAmp(player);
		if (amp < 0) {
			amp = 2;
		} else if (amp == 2) {
			amp = 5;
		} else if (amp == 5) {
			amp = 9;
		} else {
			player.m_21195_(ModMobEffects.REVERSE_STAR_RAGE.get());
			notifyReverse(player, -1);
			return;
		}
		// Read before the new effect is added, so it is true only when stepping up from none, and
		// only then is the one-shot 0.7x reduction armed.
		boolean firstGain = currentReverseAmp(player) < 0;
		player.m_147215_(new MobEffectInstance(ModMobEffects.REVERSE_STAR_RAGE.get(), -1, amp, false, false, true), null);
		if (firstGain)
			pd.m_128379_(NEXT_HURT_REDUCTION, true);
		notifyReverse(player, amp);
	}

	/** Replaces reverse star rage with 30% star rage and arms a 30% bonus on the next attack. */
	public static void convertReverseToStar(Player player) {
		// Swaps reverse rage for star rage amplifier 2, shown as 30%.
		player.m_21195_(ModMobEffects.REVERSE_STAR_RAGE.get());
		player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), -1, 2, false, false, true), null);
		player.getPersistentData().m_128379_(NEXT_ATTACK_BONUS, true);
		String name = Component.m_237115_("effect.star_rage").getString();
		player.m_5661_(Component.m_237113_(name + ": 30%"), true);
	}

	private static int currentReverseAmp(Player player) {
		MobEffectInstance e = player.m_21124_(ModMobEffects.REVERSE_STAR_RAGE.get());
		return e == null ? -1 : e.m_19564_();
	}

	/**
	 * -1 and any amplifier other than 2, 5 or 9 show as OFF.
	 */
	private static void notifyReverse(Player player, int amp) {
		String name = "逆" + Component.m_237115_("effect.star_rage").getString();
		String pct = switch (amp) {
			case 2 -> "30%";
			case 5 -> "60%";
			case 9 -> "100%";
			default -> "OFF";
		};
		player.m_5661_(Component.m_237113_("§d" + name + ": " + pct), true);
	}

	/** Damage multiplier: 2% less per reverse-star-rage level. */
	private static float reverseReductionMult(int amplifier) {
		// Example: amplifier 2 is level 3, giving 0.94; amplifier 9 gives 0.80; amplifier 11 gives
		// 0.76; amplifier 49 and above give 0.
		int level = amplifier + 1;
		return Math.max(0.0f, 1.0f - 0.02f * level);
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event.getEntity().m_9236_().f_46443_)
			return;
		// A black hole shot ball that deals damage detonates at once.
		if (event.getSource().m_7640_() instanceof GarudaBallEntity ball && ball.getPersistentData().m_128471_(BH_SHOT_MARKER))
			detonateBlackHoleShotBall(ball);
		LivingEntity victim = event.getEntity();
		// May be null, and then every attacker-side adjustment is skipped.
		LivingEntity attacker = resolveAttacker(event);
		MobEffectInstance rev = victim.m_21124_(ModMobEffects.REVERSE_STAR_RAGE.get());
		// Multipliers apply in order: victim's reverse rage, one-shot 0.7, attacker's reverse
		// rage, one-shot 1.3. Example: 10 damage to a victim at amplifier 2 with the flag armed
		// gives 10 * 0.94 * 0.7 = 6.58.
		if (rev != null)
			event.setAmount(event.getAmount() * reverseReductionMult(rev.m_19564_()));
		if (victim.getPersistentData().m_128471_(NEXT_HURT_REDUCTION)) {
			victim.getPersistentData().m_128379_(NEXT_HURT_REDUCTION, false);
			event.setAmount(event.getAmount() * 0.7f);
		}
		if (attacker != null && attacker != victim) {
			MobEffectInstance atkRev = attacker.m_21124_(ModMobEffects.REVERSE_STAR_RAGE.get());
			// Reverse rage lowers the holder's outgoing damage at the same rate as its incoming
			// damage.
			if (atkRev != null)
				event.setAmount(event.getAmount() * reverseReductionMult(atkRev.m_19564_()));
			if (attacker.getPersistentData().m_128471_(NEXT_ATTACK_BONUS)) {
				attacker.getPersistentData().m_128379_(NEXT_ATTACK_BONUS, false);
				event.setAmount(event.getAmount() * 1.3f);
			}
			// An attacking boss switches to star rage and a hurt boss to reverse rage, at
			// amplifier 11 during domain expansion and 9 otherwise.
			if (attacker instanceof HeavenlyTsukumoEntity boss)
				applyBossRageOnAttack(boss);
		}
		if (victim instanceof HeavenlyTsukumoEntity boss)
			applyBossRageOnHurt(boss);
	}

	private static void applyBossRageOnAttack(LivingEntity boss) {
		int amp = boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) ? 11 : 9;
		boss.m_21195_(ModMobEffects.REVERSE_STAR_RAGE.get());
		boss.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), -1, amp, false, false, true), null);
	}

	private static void applyBossRageOnHurt(LivingEntity boss) {
		int amp = boss.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) ? 11 : 9;
		boss.m_21195_(JujutsucraftModMobEffects.STAR_RAGE.get());
		boss.m_147215_(new MobEffectInstance(ModMobEffects.REVERSE_STAR_RAGE.get(), -1, amp, false, false, true), null);
	}

	/**
	 * Uses the source's causing entity if it is living, else the owner of a Projectile that is the
	 * direct source if that owner is living, else null.
	 */
	private static LivingEntity resolveAttacker(LivingHurtEvent event) {
		Entity e = event.getSource().m_7639_();
		if (e instanceof LivingEntity le)
			return le;
		Entity direct = event.getSource().m_7640_();
		if (direct instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity owner)
			return owner;
		return null;
	}

	// ---- 引力免疫 (universal gravity immunity) ----
	private static boolean isBlackHole(Entity entity) {
		// Matches any entity type whose registry path contains black_hole, in any namespace.
		if (entity == null)
			return false;
		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return key != null && key.m_135815_().contains("black_hole");
	}

	/** Strip the horizontal inward pull toward any black hole, leaving free movement intact. */
	private static void counteractGravityPull(LivingEntity entity) {
		// Scans a 40-block box; velocity is read again on each pass, so the pull toward several
		// holes is removed one after another.
		for (LivingEntity blackHole : entity.m_9236_().m_6443_(LivingEntity.class,
				entity.m_20191_().m_82400_(40.0D), e -> e != entity && isBlackHole(e))) {
			Vec3 toward = blackHole.m_20182_().m_82546_(entity.m_20182_());
			Vec3 vel = entity.m_20184_();
			Vec3 horiz = new Vec3(toward.f_82479_, 0, toward.f_82481_);
			// A hole straight above or below has no horizontal direction and is skipped.
			if (horiz.m_82556_() < 0.0001)
				continue;
			Vec3 dir = horiz.m_82541_();
			// Removes only the horizontal speed toward the hole and keeps vertical motion and
			// motion away from it. Example: x velocity 0.3 with a hole due +x gives along 0.3 and
			// x becomes 0; x velocity -0.2 gives along -0.2 and is left alone.
			double along = vel.f_82479_ * dir.f_82479_ + vel.f_82481_ * dir.f_82481_;
			if (along > 0)
				entity.m_20334_(vel.f_82479_ - dir.f_82479_ * along, vel.f_82480_, vel.f_82481_ - dir.f_82481_ * along);
		}
	}

	// ---- Persist immunity across death ----
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		// Only a respawn after death copies the immunity flag to the new player.
		if (!event.isWasDeath())
			return;
		CompoundTag src = event.getOriginal().getPersistentData();
		CompoundTag dst = event.getEntity().getPersistentData();
		if (src.m_128471_(GRAVITY_IMMUNE))
			dst.m_128379_(GRAVITY_IMMUNE, true);
	}

	/**
	 * The flag is read by the tick hook on each tick, so immunity starts or stops on the next
	 * tick.
	 */
	public static void grantGravityImmunity(Player player) {
		player.getPersistentData().m_128379_(GRAVITY_IMMUNE, true);
	}

	public static void revokeGravityImmunity(Player player) {
		player.getPersistentData().m_128473_(GRAVITY_IMMUNE);
	}

}
