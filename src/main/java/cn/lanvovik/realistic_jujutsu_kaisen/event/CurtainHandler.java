/*
 * Runs the curtain technique for each server player. The player's persistent data holds the
 * settings, a chant countdown and a record of the live veil: centre, radius, dimension, entity id
 * and UUID. toggle either starts the countdown or tears down whatever veil exists. onPlayerTick
 * then shows one incantation line every LINE_GAP ticks and calls spawnVeil at zero, which adds the
 * veil entity, builds the barrier shell and may turn off the mob-spawning game rule. Once a second
 * the tick also re-adds a recorded veil whose entity can no longer be found.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CurtainVeilEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.jujutsucrafts.init.JujutsucraftsModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Curtain technique: a server tick countdown shows the incantation lines one by one,
 * then spawns a CurtainVeilEntity around the caster with a configurable radius and
 * optional mob-spawn suppression.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CurtainHandler {

	/**
	 * Persistent-data keys on the player: the first two hold the chosen settings, KEY_CAST holds
	 * the remaining chant ticks, and the rest record the current veil.
	 */
	public static final String KEY_RADIUS = "rjjk_curtain_radius";
	public static final String KEY_MOB = "rjjk_curtain_mobspawn";
	private static final String KEY_CAST = "rjjk_curtain_cast";
	private static final String KEY_VEIL_ID = "rjjk_curtain_veil_id";
	private static final String KEY_VEIL_UUID = "rjjk_curtain_veil_uuid";
	public static final String KEY_VEIL_ACTIVE = "rjjk_curtain_active";
	private static final String KEY_MOB_DISABLED = "rjjk_curtain_mob_disabled";
	private static final String KEY_MOB_PREV = "rjjk_curtain_mob_prev";
	private static final String KEY_VEIL_X = "rjjk_curtain_veil_x";
	private static final String KEY_VEIL_Y = "rjjk_curtain_veil_y";
	private static final String KEY_VEIL_Z = "rjjk_curtain_veil_z";
	private static final String KEY_VEIL_RADIUS = "rjjk_curtain_veil_radius";
	private static final String KEY_VEIL_DIM = "rjjk_curtain_veil_dim";

	/**
	 * Radius used until setSettings stores one; setSettings clamps any stored value into
	 * MIN_RADIUS..MAX_RADIUS.
	 */
	public static final double DEFAULT_RADIUS = 20.0;
	public static final double MIN_RADIUS = 5.0;
	public static final double MAX_RADIUS = 70.0;

	/**
	 * CAST_TICKS equals LINES.length times LINE_GAP (3 × 20 = 60), so every line is shown exactly
	 * once before the veil spawns.
	 */
	private static final int CAST_TICKS = 60;
	private static final int LINE_GAP = 20;

	private static final String[] LINES = {
			"出自黑暗",
			"比黑暗更黑",
			"净化并祓除那污秽"
	};

	private CurtainHandler() {
	}

	/**
	 * Falls back to DEFAULT_RADIUS when the key was never written, so a new player casts a
	 * 20-block veil.
	 */
	public static double getRadius(ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		return pd.m_128441_(KEY_RADIUS) ? pd.m_128459_(KEY_RADIUS) : DEFAULT_RADIUS;
	}

	/**
	 * A missing key counts as on, so mob spawning is suppressed only after a player has explicitly
	 * stored false.
	 */
	public static boolean isMobSpawnOn(ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		return !pd.m_128441_(KEY_MOB) || pd.m_128471_(KEY_MOB);
	}

	/** Stores the configured radius (5~70) and mob-spawn toggle. */
	public static void setSettings(ServerPlayer player, double radius, boolean mobSpawnOn) {
		// Clamps the radius, for example 100 becomes 70 and 2 becomes 5.
		double clamped = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
		CompoundTag pd = player.getPersistentData();
		pd.m_128347_(KEY_RADIUS, clamped);
		pd.m_128379_(KEY_MOB, mobSpawnOn);
	}

	/** Toggle: cancel a running chant, dissipate an active veil, or otherwise start the chant. */
	public static void toggle(ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		// The order of checks matters: a running chant is cancelled first, then a live veil is
		// closed, then a leftover record is cleared, and only when none of these apply does a new
		// chant start.
		if (pd.m_128451_(KEY_CAST) > 0) {
			pd.m_128405_(KEY_CAST, 0);
			player.m_5661_(Component.m_237113_("§7已取消展开帐"), true);
			return;
		}
		CurtainVeilEntity veil = getActiveVeil(player);
		if (veil != null) {
			closeVeil(player, veil);
			player.m_5661_(Component.m_237113_("§5帐 已解除"), true);
			return;
		}
		// Covers a record whose entity could not be found in the current level, for example a veil
		// left in another dimension; closeVeilRecordsOnly works on the recorded dimension.
		if (hasVeilRecord(pd)) {
			closeVeilRecordsOnly(player);
			player.m_5661_(Component.m_237113_("§5帐 已解除"), true);
			return;
		}
		pd.m_128405_(KEY_CAST, CAST_TICKS);
	}

	/**
	 * A record exists if any of the radius, UUID or id is still set; clearVeilRecord resets all
	 * three (0, "", -1), so a cleared record reads as none.
	 */
	private static boolean hasVeilRecord(CompoundTag pd) {
		return pd.m_128459_(KEY_VEIL_RADIUS) > 0
				|| !pd.m_128461_(KEY_VEIL_UUID).isEmpty()
				|| (pd.m_128441_(KEY_VEIL_ID) && pd.m_128451_(KEY_VEIL_ID) >= 0);
	}

	@Nullable
	private static CurtainVeilEntity getActiveVeil(ServerPlayer player) {
		// Looks up the veil three ways, cheapest first: stored UUID, then stored entity id, then a
		// scan of the level's entities for any live veil owned by this player. Each hit refreshes
		// the record through rememberVeil. Only the player's current level is searched.
		if (player.m_9236_() instanceof ServerLevel level) {
			CompoundTag pd = player.getPersistentData();
			String owner = player.m_20149_();

			String uuid = pd.m_128461_(KEY_VEIL_UUID);
			if (!uuid.isEmpty()) {
				CurtainVeilEntity veil = findVeilByUuid(level, uuid, owner);
				if (veil != null) {
					rememberVeil(player, veil);
					return veil;
				}
			}

			if (pd.m_128441_(KEY_VEIL_ID)) {
				int id = pd.m_128451_(KEY_VEIL_ID);
				if (id >= 0) {
					Entity e = level.m_6815_(id);
					if (e instanceof CurtainVeilEntity veil && veil.m_6084_() && veil.isOwner(owner)) {
						rememberVeil(player, veil);
						return veil;
					}
				}
			}

			for (Entity e : level.m_8583_()) {
				if (e instanceof CurtainVeilEntity veil && veil.m_6084_() && veil.isOwner(owner)) {
					rememberVeil(player, veil);
					return veil;
				}
			}
			return null;
		}
		return null;
	}

	@Nullable
	private static CurtainVeilEntity findVeilByUuid(ServerLevel level, String uuid, String owner) {
		// UUID.fromString throws IllegalArgumentException on a malformed string, so a bad stored
		// value counts as not found instead of failing the tick.
		try {
			Entity e = level.m_8791_(UUID.fromString(uuid));
			if (!(e instanceof CurtainVeilEntity veil) || !veil.m_6084_() || !veil.isOwner(owner)) {
				return null;
			}
			return veil;
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Copies the centre and radius from the veil's own data rather than the player's, so the
	 * record matches the entity that was actually found.
	 */
	private static void rememberVeil(ServerPlayer player, CurtainVeilEntity veil) {
		CompoundTag pd = player.getPersistentData();
		CompoundTag d = veil.getPersistentData();
		pd.m_128405_(KEY_VEIL_ID, veil.m_19879_());
		pd.m_128359_(KEY_VEIL_UUID, veil.m_20148_().toString());
		pd.m_128347_(KEY_VEIL_X, d.m_128459_("xPosVeil"));
		pd.m_128347_(KEY_VEIL_Y, d.m_128459_("yPosVeil"));
		pd.m_128347_(KEY_VEIL_Z, d.m_128459_("zPosVeil"));
		pd.m_128347_(KEY_VEIL_RADIUS, d.m_128459_("VeilRadius"));
		pd.m_128359_(KEY_VEIL_DIM, veil.m_9236_().m_46472_().m_135782_().toString());
		pd.m_128379_(KEY_VEIL_ACTIVE, true);
	}

	/**
	 * Both removal steps run on the player's current level; the barrier blocks must be removed
	 * before clearVeilRecord zeroes the radius, because removeVeilBlocks returns early on a radius
	 * of 0.
	 */
	private static void closeVeil(ServerPlayer player, CurtainVeilEntity veil) {
		if (player.m_9236_() instanceof ServerLevel level) {
			removeVeilBlocks(level, player);
			removeAllOwnedVeils(level, player);
		} else {
			veil.m_146870_();
		}
		clearVeilRecord(player);
		restoreMobSpawn(player);
	}

	private static void closeVeilRecordsOnly(ServerPlayer player) {
		if (player.m_9236_() instanceof ServerLevel level) {
			ServerLevel recorded = veilLevel(level, player);
			removeVeilBlocks(recorded, player);
			removeAllOwnedVeils(recorded, player);
		}
		clearVeilRecord(player);
		restoreMobSpawn(player);
	}

	private static void clearVeilRecord(ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		// Position and dimension are left as they are; the zero radius alone keeps
		// removeVeilBlocks and respawnVeilIfMissing from acting on them.
		pd.m_128405_(KEY_VEIL_ID, -1);
		pd.m_128359_(KEY_VEIL_UUID, "");
		pd.m_128347_(KEY_VEIL_RADIUS, 0);
		pd.m_128379_(KEY_VEIL_ACTIVE, false);
	}

	private static void removeAllOwnedVeils(ServerLevel level, ServerPlayer player) {
		String owner = player.m_20149_();
		// Owned veils are collected first and removed in a second pass, so removal does not happen
		// inside the level's entity iteration. Veils are removed whether or not they are alive.
		List<CurtainVeilEntity> owned = new ArrayList<>();
		for (Entity e : level.m_8583_()) {
			if (e instanceof CurtainVeilEntity veil && veil.isOwner(owner)) {
				owned.add(veil);
			}
		}
		for (CurtainVeilEntity veil : owned) {
			veil.m_146870_();
		}
	}

	private static void removeVeilBlocks(ServerLevel level, ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		double radius = pd.m_128459_(KEY_VEIL_RADIUS);
		if (radius <= 0) {
			return;
		}
		// Scans a cube one block larger than the radius, e.g. radius 20 gives r = 21 and a 43 × 43
		// × 43 cube. Both this mod's barrier and the other mod's veil block are replaced with air.
		int r = (int) Math.ceil(radius) + 1;
		int bx = (int) Math.floor(pd.m_128459_(KEY_VEIL_X));
		int by = (int) Math.floor(pd.m_128459_(KEY_VEIL_Y));
		int bz = (int) Math.floor(pd.m_128459_(KEY_VEIL_Z));
		Block ownBarrier = ModBlocks.CURTAIN_BARRIER.get();
		Block oldVeil = JujutsucraftsModBlocks.BLOCK_VEIL.get();
		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					BlockPos pos = new BlockPos(bx + dx, by + dy, bz + dz);
					Block block = level.m_8055_(pos).m_60734_();
					if (block == ownBarrier || block == oldVeil) {
						level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
					}
				}
			}
		}
	}

	/**
	 * Fills the empty blocks of a one-block-thick spherical shell around the centre
	 * with the curtain barrier.
	 */
	private static void buildVeilShell(ServerLevel level, double cx, double cy, double cz, double radius) {
		// A block is in the shell when its squared offset lies between (radius-1)² and radius².
		// For radius 20 that is 361 to 400, so offsets 19 and 20 on one axis are filled and 18
		// (324) is not.
		int r = (int) Math.ceil(radius);
		double outer = radius * radius;
		double inner = (radius - 1.0) * (radius - 1.0);
		int bx = (int) Math.floor(cx);
		int by = (int) Math.floor(cy);
		int bz = (int) Math.floor(cz);
		BlockState veilState = ModBlocks.CURTAIN_BARRIER.get().m_49966_();

		for (int dx = -r; dx <= r; dx++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dz = -r; dz <= r; dz++) {
					double dist = dx * dx + dy * dy + dz * dz;
					if (dist <= outer && dist >= inner) {
						BlockPos pos = new BlockPos(bx + dx, by + dy, bz + dz);
						// Only empty positions are filled, so existing terrain inside the shell is
						// left untouched.
						if (level.m_46859_(pos)) {
							level.m_7731_(pos, veilState, 3);
						}
					}
				}
			}
		}
	}

	private static void spawnVeil(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		double radius = getRadius(player);
		CurtainVeilEntity veil = new CurtainVeilEntity(ModEntities.CURTAIN_VEIL.get(), level);
		CompoundTag d = veil.getPersistentData();
		d.m_128347_("VeilRadius", radius);
		d.m_128347_("xPosVeil", player.m_20185_());
		d.m_128347_("yPosVeil", player.m_20186_());
		d.m_128347_("zPosVeil", player.m_20189_());
		d.m_128379_("spawned", true);
		d.m_128359_("OWNER_UUID", player.m_20149_());
		d.m_128347_("friend_num", 0);

		// The record is written after the entity is added to the level, and takes its id and UUID
		// from that entity.
		level.m_7967_(veil);

		CompoundTag pd = player.getPersistentData();
		pd.m_128405_(KEY_VEIL_ID, veil.m_19879_());
		pd.m_128359_(KEY_VEIL_UUID, veil.m_20148_().toString());
		pd.m_128347_(KEY_VEIL_X, player.m_20185_());
		pd.m_128347_(KEY_VEIL_Y, player.m_20186_());
		pd.m_128347_(KEY_VEIL_Z, player.m_20189_());
		pd.m_128347_(KEY_VEIL_RADIUS, radius);
		pd.m_128359_(KEY_VEIL_DIM, level.m_46472_().m_135782_().toString());
		pd.m_128379_(KEY_VEIL_ACTIVE, true);

		buildVeilShell(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), radius);

		// The rule is changed at most once per player while the flag is set. If another player
		// already suppresses it, that player's saved previous value is inherited rather than
		// reading the already-false rule, so the original value survives until the last suppressor
		// restores it.
		if (!isMobSpawnOn(player) && !player.getPersistentData().m_128471_(KEY_MOB_DISABLED)) {
			ServerPlayer other = otherMobSuppressor(level, player);
			boolean prev = other != null ? other.getPersistentData().m_128471_(KEY_MOB_PREV)
					: level.m_46469_().m_46207_(GameRules.f_46134_);
			player.getPersistentData().m_128379_(KEY_MOB_PREV, prev);
			level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false, level.m_7654_());
			player.getPersistentData().m_128379_(KEY_MOB_DISABLED, true);
		}
	}

	private static void restoreMobSpawn(ServerPlayer player) {
		CompoundTag pd = player.getPersistentData();
		// The rule is restored only when this player turned it off and no other online player
		// still keeps it off. If the player is not in a server level, the flag is still cleared
		// and the rule stays as it is.
		if (!pd.m_128471_(KEY_MOB_DISABLED)) {
			return;
		}
		if (player.m_9236_() instanceof ServerLevel level && otherMobSuppressor(level, player) == null) {
			boolean prev = pd.m_128471_(KEY_MOB_PREV);
			level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(prev, level.m_7654_());
		}
		pd.m_128379_(KEY_MOB_DISABLED, false);
	}

	@Nullable
	private static ServerPlayer otherMobSuppressor(ServerLevel level, ServerPlayer player) {
		for (ServerPlayer other : level.m_7654_().m_6846_().m_11314_()) {
			if (other != player && other.getPersistentData().m_128471_(KEY_MOB_DISABLED)) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Matches the recorded dimension id against every server level and falls back to the given
	 * level when none matches, including an empty record.
	 */
	private static ServerLevel veilLevel(ServerLevel level, ServerPlayer player) {
		String dim = player.getPersistentData().m_128461_(KEY_VEIL_DIM);
		for (ServerLevel l : level.m_7654_().m_129785_()) {
			if (l.m_46472_().m_135782_().toString().equals(dim)) {
				return l;
			}
		}
		return level;
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Works only at the end of the tick and only for server-side players.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
			return;
		}
		if (player.m_9236_().f_46443_) {
			return;
		}

		CompoundTag pd = player.getPersistentData();
		int cast = pd.m_128451_(KEY_CAST);
		if (cast > 0) {
			// Elapsed ticks are CAST_TICKS - cast. Lines appear when cast is 60, 40 and 20 (index
			// 0, 1, 2), and on the tick where cast drops from 1 to 0 the counter is reset and the
			// veil spawns.
			int index = (CAST_TICKS - cast) / LINE_GAP;
			if (index >= 0 && index < LINES.length && (CAST_TICKS - cast) % LINE_GAP == 0) {
				player.m_5661_(Component.m_237113_("§5" + LINES[index]), false);
			}
			cast--;
			if (cast <= 0) {
				pd.m_128405_(KEY_CAST, 0);
				spawnVeil(player);
			} else {
				pd.m_128405_(KEY_CAST, cast);
			}
		}

		// Once a second, bring back a recorded veil whose entity has gone missing.
		if (player.f_19797_ % 20 == 0 && hasVeilRecord(pd) && getActiveVeil(player) == null) {
			respawnVeilIfMissing(player);
		}
	}

	/**
	 * Re-adds only the entity at the recorded centre; it does not rebuild the barrier shell or
	 * change the mob-spawn rule.
	 */
	private static void respawnVeilIfMissing(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		CompoundTag pd = player.getPersistentData();
		double radius = pd.m_128459_(KEY_VEIL_RADIUS);
		// A record with no radius cannot be rebuilt, so its id and UUID are cleared, which makes
		// hasVeilRecord false and stops the once-a-second retry.
		if (radius <= 0) {
			pd.m_128405_(KEY_VEIL_ID, -1);
			pd.m_128359_(KEY_VEIL_UUID, "");
			restoreMobSpawn(player);
			return;
		}

		double cx = pd.m_128459_(KEY_VEIL_X);
		double cy = pd.m_128459_(KEY_VEIL_Y);
		double cz = pd.m_128459_(KEY_VEIL_Z);
		// A veil recorded in another dimension is not rebuilt here.
		String dim = pd.m_128461_(KEY_VEIL_DIM);
		if (!dim.isEmpty() && !dim.equals(level.m_46472_().m_135782_().toString())) {
			return;
		}
		// Gives up for this tick when the level's check on the centre position fails; the
		// once-a-second tick in onPlayerTick tries again later.
		if (!level.m_46805_(BlockPos.m_274561_(cx, cy, cz))) {
			return;
		}

		CurtainVeilEntity veil = new CurtainVeilEntity(ModEntities.CURTAIN_VEIL.get(), level);
		CompoundTag d = veil.getPersistentData();
		d.m_128347_("VeilRadius", radius);
		d.m_128347_("xPosVeil", cx);
		d.m_128347_("yPosVeil", cy);
		d.m_128347_("zPosVeil", cz);
		d.m_128379_("spawned", true);
		d.m_128359_("OWNER_UUID", player.m_20149_());
		d.m_128347_("friend_num", 0);
		level.m_7967_(veil);

		// Only the id, UUID and active flag are updated; centre, radius and dimension keep their
		// recorded values.
		pd.m_128405_(KEY_VEIL_ID, veil.m_19879_());
		pd.m_128359_(KEY_VEIL_UUID, veil.m_20148_().toString());
		pd.m_128379_(KEY_VEIL_ACTIVE, true);
	}
}
