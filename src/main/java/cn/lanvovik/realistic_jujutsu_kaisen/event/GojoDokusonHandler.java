/*
 * Keeps a dokuson Gojo's effects, outfit and one-time Limit Diffusion in line on each server
 * living tick, and freezes any entity carrying LIMIT_DIFFUSION. onLivingTick sends each dokuson to
 * maintainDokuson, which calls the outfit, effect, Black Flash and diffusion helpers in a fixed
 * order every tick. State lives in the entity's persistent data (used flag, wave end tick, lock
 * end tick, Black Flash flag, extra zone levels) plus the in-memory DIFFUSION_HIT map keyed by
 * caster UUID. castLimitDiffusion must store a nonzero end tick before the wave code runs; the
 * wave then grows for 40 ticks and holds full radius until its 100-tick window closes.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.EntityBlackFlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maintains the Gojo (dokuson) sub-boss effect stack.
 *
 * <p>Spec:
 * <ul>
 *   <li>Permanent zone, domain expansion kept at level 2, God Descent, infinity, High Limitless and Blue Fist.</li>
 *   <li>Dropping to 60% HP or below triggers Limit Diffusion once: infinity/High Limitless are locked for 60s,
 *       UNSTABLE is applied, and an expanding wave freezes the targets it reaches.</li>
 *   <li>Black Flash: +1 zone amplifier (permanent via scaling counter) and restore High Limitless.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoDokusonHandler {
	/**
	 * Only static handlers live here, so the class is never instantiated.
	 */
	private GojoDokusonHandler() {
	}

	// Level 2 domain expansion is represented as effect amplifier 1.
	private static final int ZONE_AMP = 2; // base zone amplifier; Black Flash grows it
	private static final int DOMAIN_EXPANSION_LEVEL = 2;

	// Limit Diffusion (极量展开) — once per encounter (tracked in persistent data)
	private static final float DIFFUSION_HEALTH_RATIO = 0.6f;
	/**
	 * Also the length of LIMIT_DIFFUSION given to each target, so a target reached late in the
	 * window stays frozen after the wave ends.
	 */
	private static final int DIFFUSION_DURATION = 5 * 20; // length of the diffusion wave window
	private static final double DIFFUSION_RADIUS = 50.0;
	/**
	 * Radius grows linearly over these 40 ticks, then stays at 50 for the remaining 60 ticks of
	 * the window.
	 */
	private static final int DIFFUSION_EXPAND_TICKS = 2 * 20; // expands over ~2s
	private static final long INFINITY_LOCK_TICKS = 60 * 20L;
	/**
	 * UNSTABLE lasts 160 ticks, far shorter than the 1200-tick lock, so after it ends the lock
	 * alone keeps High Limitless off.
	 */
	private static final int DIFFUSION_MELTDOWN_TICKS = 8 * 20;

	/**
	 * Set once when diffusion fires and never cleared here, so a caster gets diffusion only once
	 * per lifetime of its persistent data.
	 */
	private static final String KEY_DIFFUSION_USED = "rjjk_dokuson_diffusion_used";
	/**
	 * Absolute game tick at which the wave window ends; removed once that tick is reached.
	 */
	private static final String KEY_DIFFUSION_UNTIL = "rjjk_dokuson_diffusion_until";
	private static final String KEY_INFINITY_LOCK_UNTIL = "rjjk_dokuson_infinity_lock_until";

	/** Per-caster set of diffusion targets (uuid) that were already affected. */
	private static final Map<UUID, Set<UUID>> DIFFUSION_HIT = new HashMap<>();

	// Black-Flash perm-growth key (persistent data).
	private static final String KEY_BF_SEEN = "rjjk_dokuson_bf_seen";
	/**
	 * Number of Black Flashes seen so far, added on top of ZONE_AMP; it only grows.
	 */
	private static final String KEY_ZONE_EXTRA = "rjjk_dokuson_zone_extra";

	private static final ResourceLocation EFFECT_BLACK_FLASH =
			new ResourceLocation("jujutsucrafts", "effect_black_flash");
	private static final ResourceLocation BLACK_ROPE =
			new ResourceLocation("jujutsucraft", "black_rope");

	/**
	 * Runs for every living entity: dokusons get full maintenance, and any entity, dokuson or not,
	 * holding LIMIT_DIFFUSION is frozen this tick.
	 */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		if (event.getEntity().m_9236_().f_46443_) return;
		LivingEntity entity = event.getEntity();

		if (entity instanceof GojoSatoruDokusonEntity dokuson) {
			maintainDokuson(dokuson);
		}

		if (entity.m_21023_(ModMobEffects.LIMIT_DIFFUSION.get())) {
			applyDiffusionStop(entity);
		}
	}

	private static void maintainDokuson(GojoSatoruDokusonEntity gojo) {
		CompoundTag data = gojo.getPersistentData();

		enforceOutfit(gojo);

		// Floor on the zone amplifier: after two Black Flashes extra is 2 and zone is raised to at
		// least 4; a higher amplifier from elsewhere is left alone.
		forceAtLeast(gojo, JujutsucraftModMobEffects.ZONE.get(),
				ZONE_AMP + data.m_128451_(KEY_ZONE_EXTRA));
		// Domain expansion level 2 is stored as effect amplifier 1.
		MobEffectInstance domain = gojo.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		// Only an existing domain is corrected, re-issued at amplifier 1 with its remaining
		// duration and flags; no domain is added if absent.
		if (domain != null && domain.m_19564_() != DOMAIN_EXPANSION_LEVEL - 1) {
			gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
					domain.m_19557_(), DOMAIN_EXPANSION_LEVEL - 1, domain.m_19571_(), domain.m_19572_()), null);
		}

		// Keep God Descent active permanently
		ensureInfinite(gojo, ModMobEffects.GOD_DESCENT.get(), 0);

		long now = gojo.m_9236_().m_46467_();
		boolean locked = now < data.m_128454_(KEY_INFINITY_LOCK_UNTIL);
		// A meltdown is either UNSTABLE, which diffusion itself applies, or
		// CANCEL_CURSED_TECHNIQUE.
		boolean counterMeltdown = gojo.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
				|| gojo.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
		// High Limitless is blocked by the diffusion lock, a meltdown or domain amplification.
		boolean blocksHighLimitless = locked || counterMeltdown
				|| gojo.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
		// During the lock both effects are stripped; with God Descent infinity is kept and High
		// Limitless follows the blockers; the last branch is reached only if God Descent is still
		// missing after the call above.
		if (locked) {
			// Temporary diffusion lock suppresses both infinity and High Limitless.
			gojo.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
			gojo.m_21195_(ModMobEffects.HIGH_LIMITLESS.get());
		} else if (gojo.m_21023_(ModMobEffects.GOD_DESCENT.get())) {
			ensureInfinite(gojo, JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 0);
			if (blocksHighLimitless) {
				gojo.m_21195_(ModMobEffects.HIGH_LIMITLESS.get());
			} else {
				// Amplifier follows the strength effect each tick, so a change in strength
				// re-issues High Limitless.
				ensureInfinite(gojo, ModMobEffects.HIGH_LIMITLESS.get(), highLimitlessAmplifier(gojo));
			}
		} else {
			gojo.m_21195_(ModMobEffects.HIGH_LIMITLESS.get());
			ensureInfinite(gojo, JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 0);
		}

		// Uses the blocker flag computed above, so a Black Flash cannot restore High Limitless
		// during the lock or a meltdown.
		maintainBlackFlash(gojo, blocksHighLimitless);
		ensureInfinite(gojo, ModMobEffects.BLUE_FIST.get(), 0);

		// Limit Diffusion trigger once at 60% HP
		if (!data.m_128471_(KEY_DIFFUSION_USED) && gojo.m_21233_() > 0 && gojo.m_21223_() <= gojo.m_21233_() * DIFFUSION_HEALTH_RATIO) {
			data.m_128379_(KEY_DIFFUSION_USED, true);
			castLimitDiffusion(gojo);
		}

		// Diffusion expansion window
		long until = data.m_128454_(KEY_DIFFUSION_UNTIL);
		// An end tick of 0 means no wave; once now reaches the end tick, the key and the caster's
		// hit set are dropped together.
		if (until != 0 && now >= until) {
			data.m_128473_(KEY_DIFFUSION_UNTIL);
			DIFFUSION_HIT.remove(gojo.m_20148_());
		} else if (now < until && gojo.m_9236_() instanceof ServerLevel level) {
			// until minus DIFFUSION_DURATION is the cast tick, so elapsed counts ticks since the
			// cast: at 20, progress is 0.5 and radius 25; from 40 on, radius stays 50.
			long elapsed = now - (until - DIFFUSION_DURATION);
			double progress = Math.min(1.0, Math.max(0, elapsed) / (double) DIFFUSION_EXPAND_TICKS);
			double radius = DIFFUSION_RADIUS * progress;
			applyDiffusionExpanding(level, gojo, radius);
		}
	}

	/**
	 * Only slots that differ are rewritten, so a matching outfit is left untouched each tick.
	 */
	private static void enforceOutfit(GojoSatoruDokusonEntity gojo) {
		EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS};
		boolean dirty = false;
		// Outfit pieces never drop; the head slot stays empty.
		for (EquipmentSlot slot : slots) {
			gojo.m_21409_(slot, 0.0f);
		}
		if (!gojo.m_6844_(EquipmentSlot.HEAD).m_41619_()) {
			gojo.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
			dirty = true;
		}
		// Compared by item only: a correct item with other data stays, a wrong one is replaced by
		// a fresh default stack.
		if (gojo.m_6844_(EquipmentSlot.CHEST).m_41720_() != JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()) {
			gojo.m_8061_(EquipmentSlot.CHEST,
					new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_CHESTPLATE.get()));
			dirty = true;
		}
		if (gojo.m_6844_(EquipmentSlot.LEGS).m_41720_() != JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()) {
			gojo.m_8061_(EquipmentSlot.LEGS,
					new ItemStack(JujutsucraftModItems.CLOTHES_DECISIVE_BATTLE_LEGGINGS.get()));
			dirty = true;
		}
	}

	/**
	 * Edge detection: a Black Flash effect or a Black Flash entity within 8 blocks sets the seen
	 * flag, which clears only when neither is present, so one continuous Black Flash counts once
	 * however many ticks it lasts.
	 */
	private static void maintainBlackFlash(GojoSatoruDokusonEntity gojo, boolean highLimitlessBlocked) {
		CompoundTag data = gojo.getPersistentData();
		boolean hasBlackFlash = hasEffect(gojo, EFFECT_BLACK_FLASH) || hasNearbyBlackFlashEntity(gojo);
		boolean seen = data.m_128471_(KEY_BF_SEEN);
		if (hasBlackFlash && !seen) {
			data.m_128379_(KEY_BF_SEEN, true);
			// The first Black Flash makes extra 1 and raises zone to at least 3.
			int extra = data.m_128451_(KEY_ZONE_EXTRA) + 1;
			data.m_128405_(KEY_ZONE_EXTRA, extra);
			forceAtLeast(gojo, JujutsucraftModMobEffects.ZONE.get(), ZONE_AMP + extra);
			// Black Flash also immediately restores High Limitless, but only if it is not currently blocked.
			if (!highLimitlessBlocked) {
				ensureInfinite(gojo, ModMobEffects.HIGH_LIMITLESS.get(), highLimitlessAmplifier(gojo));
			}
		} else if (!hasBlackFlash && seen) {
			data.m_128379_(KEY_BF_SEEN, false);
		}
	}

	/**
	 * Strength amplifier 1 gives High Limitless amplifier 2; no strength effect gives 0.
	 */
	private static int highLimitlessAmplifier(LivingEntity entity) {
		MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
		return strength == null ? 0 : strength.m_19564_() + 1;
	}

	/**
	 * On a non-server level nothing is set: no lock, wave or UNSTABLE.
	 */
	private static void castLimitDiffusion(GojoSatoruDokusonEntity gojo) {
		if (!(gojo.m_9236_() instanceof ServerLevel level)) return;
		// Lock and wave ends come from the same level time, so the lock ends 1100 ticks after the
		// wave.
		gojo.getPersistentData().m_128356_(KEY_INFINITY_LOCK_UNTIL, level.m_46467_() + INFINITY_LOCK_TICKS);
		gojo.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
		gojo.m_21195_(ModMobEffects.HIGH_LIMITLESS.get());
		// Diffusion's UNSTABLE lasts 8 seconds.
		gojo.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(),
				DIFFUSION_MELTDOWN_TICKS, 0, false, true), null);
		gojo.getPersistentData().m_128356_(KEY_DIFFUSION_UNTIL, level.m_46467_() + DIFFUSION_DURATION);
		// A fresh empty set so targets from an earlier window cannot block this one.
		DIFFUSION_HIT.put(gojo.m_20148_(), new HashSet<>());
	}

	private static void applyDiffusionExpanding(ServerLevel level, GojoSatoruDokusonEntity gojo, double radius) {
		// Skips the cast tick, where elapsed 0 gives radius 0.
		if (radius <= 0.5) return;
		Set<UUID> hit = DIFFUSION_HIT.computeIfAbsent(gojo.m_20148_(), k -> new HashSet<>());
		// Wider AABB than the actual radius so we never miss targets right at the boundary.
		AABB box = gojo.m_20191_().m_82400_(radius);
		double radiusSqr = radius * radius;
		for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
				t -> t != gojo && t.m_6084_())) {
			if (hit.contains(target.m_20148_())) continue;
			// Squared distance avoids a square root; a target outside the current radius is not
			// marked and can be reached on a later tick.
			if (gojo.m_20280_(target) > radiusSqr) continue;
			// Marked before the immunity check, so an immune target is skipped for the rest of the
			// window even if it loses immunity.
			hit.add(target.m_20148_());
			if (isDiffusionImmune(target)) continue;
			target.m_147215_(new MobEffectInstance(ModMobEffects.LIMIT_DIFFUSION.get(),
					DIFFUSION_DURATION, 0, false, true), null);
		}
	}

	/**
	 * Immune under domain amplification or SUB_LIGHT, or holding the black rope in either checked
	 * hand; if that item is unregistered, rope immunity never applies.
	 */
	private static boolean isDiffusionImmune(LivingEntity entity) {
		if (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) return true;
		if (entity.m_21023_(ModMobEffects.SUB_LIGHT.get())) return true;
		Item rope = ForgeRegistries.ITEMS.getValue(BLACK_ROPE);
		return rope != null && (entity.m_21205_().m_150930_(rope) || entity.m_21206_().m_150930_(rope));
	}

	/**
	 * Repeats every tick while LIMIT_DIFFUSION lasts, so motion, the skill value and
	 * CURSED_TECHNIQUE are cleared again each tick.
	 */
	private static void applyDiffusionStop(LivingEntity entity) {
		// Freeze movement and cancel the active technique.
		entity.m_20256_(Vec3.f_82478_);
		entity.getPersistentData().m_128347_("skill", 0);
		entity.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
	}

	private static boolean hasNearbyBlackFlashEntity(GojoSatoruDokusonEntity gojo) {
		if (!(gojo.m_9236_() instanceof ServerLevel level)) return false;
		AABB box = gojo.m_20191_().m_82400_(8.0);
		return !level.m_45976_(EntityBlackFlashEntity.class, box).isEmpty();
	}

	/**
	 * An unregistered id yields false rather than failing.
	 */
	private static boolean hasEffect(LivingEntity entity, ResourceLocation effectId) {
		MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
		return effect != null && entity.m_21023_(effect);
	}

	/**
	 * Only a missing or weaker effect is replaced with an infinite (-1) instance; an equal or
	 * stronger one keeps its duration.
	 */
	private static void forceAtLeast(LivingEntity entity, MobEffect effect, int amplifier) {
		MobEffectInstance current = entity.m_21124_(effect);
		if (current == null || current.m_19564_() < amplifier) {
			entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
		}
	}

	/**
	 * Unlike forceAtLeast, this demands the exact amplifier and infinite duration, so it also
	 * lowers a higher amplifier and replaces finite instances.
	 */
	private static void ensureInfinite(LivingEntity entity, MobEffect effect, int amplifier) {
		MobEffectInstance current = entity.m_21124_(effect);
		if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
			entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
		}
	}
}
