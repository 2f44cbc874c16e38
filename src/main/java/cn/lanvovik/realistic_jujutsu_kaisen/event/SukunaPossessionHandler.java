package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.SukunaPossessStatePacket;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Manages the "possession" loop: player → entity → player.
 *
 * While possessed the player is in spectator mode and their camera is locked
 * onto the spawned Sukuna body every tick.
 *
 * Body type: Sukuna by default, the Fushiguro Megumi Sukuna vessel when the
 * player has Cursed Technique 6.
 *
 * Body strength scales with the Sukuna buff level (1–20) through the per-level
 * HP, Strength and armor tables below.
 *
 * Ending a possession via toggle or via the body's death applies a 5 minute
 * cooldown, communicated to the client via the {@link ModMobEffects#SUKUNA_COOLDOWN}
 * mob effect — vanilla's HUD draws the timer for us.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaPossessionHandler {

    /** NBT flag indicating the player is currently possessing. */
    public static final String POSSESSED_KEY = "rjjk_sukuna_possessed";

    /** UUID of the entity the player currently controls. */
    private static final String POSSESS_ENTITY_UUID_KEY = "rjjk_possess_entity_uuid";

    /** Game mode the player had before possessing, so we can restore it. */
    private static final String POSSESS_PREV_GAMEMODE_KEY = "rjjk_possess_prev_gamemode";

    /** Marker NBT on the spawned body entity. */
    public static final String POSSESS_ENTITY_MARKER = "rjjk_sukuna_possess_entity";

    /** UUID string of the player who owns this entity. */
    private static final String POSSESS_OWNER_KEY = "rjjk_sukuna_possess_owner";

    /** The level used to scale this body's stats. */
    private static final String POSSESS_LEVEL_KEY = "rjjk_sukuna_possess_level";

    /** Whether the entity has been healed to full health on its first tick. */
    private static final String POSSESS_APPLIED_KEY = "rjjk_sukuna_possess_applied";

    /** Follow-range value (base value * 3) cached on the first tick. */
    private static final String POSSESS_FOLLOW_KEY = "rjjk_sukuna_possess_follow";

    /** Cooldown after a possession ends: 5 minutes in ticks. */
    private static final int POSSESSION_COOLDOWN_TICKS = 6000;

    /**
     * Per-Sukuna-level max HP (index 0 = level 1 … index 19 = level 20).
     */
    private static final int[] LEVEL_HP = {
            500, 550, 600, 650, 700, 750, 750, 800, 850, 1000,
            1100, 1200, 1300, 1400, 1500, 1550, 1600, 1650, 1700, 1800
    };

    /** Per-Sukuna-level Strength effect level (applied as amplifier value - 1). */
    private static final int[] LEVEL_STR = {
            14, 16, 21, 25, 28, 30, 32, 34, 36, 38,
            40, 42, 44, 46, 48, 49, 50, 53, 55, 60
    };

    /** Per-Sukuna-level armor attribute base value. */
    private static final int[] LEVEL_ARMOR = {
            15, 18, 20, 22, 23, 24, 25, 26, 28, 30,
            31, 32, 33, 34, 35, 37, 39, 40, 42, 45
    };

    private SukunaPossessionHandler() {}

    /**
     * Force-ends any active possession on the given player without granting a cooldown.
     */
    public static void forceEndPossession(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(POSSESSED_KEY)) {
            endPossession(player, false);
        }
    }

    /** Server-side toggle entry point. */
    public static void togglePossession(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(POSSESSED_KEY)) {
            endPossession(player, true);
        } else {
            startPossession(player);
        }
    }

    /**
     * Spawns the body and enters spectator mode. Returns the spawned entity.
     *
     * <p>The body's strength level is taken from the player's current Sukuna buff.
     */
    public static LivingEntity startPossession(ServerPlayer player) {
        return startPossession(player, -1);
    }

    /**
     * Same as {@link #startPossession(ServerPlayer)} but lets the caller force
     * a specific body strength {@code level} (capped at 20). Pass {@code -1} to use the
     * player's current Sukuna buff level.
     */
    public static LivingEntity startPossession(ServerPlayer player, int forcedLevel) {
        if (!player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            player.m_5661_(Component.m_237115_("message.rjjk.sukuna_possess_no_buff"), true);
            return null;
        }

        if (player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get())) {
            player.m_5661_(Component.m_237115_("message.rjjk.sukuna_possess_cooldown"), true);
            return null;
        }

        // Any non-positive forcedLevel falls back to the buff level, not only -1. Values above 20
        // are capped at 20.
        int level = forcedLevel > 0 ? Math.min(forcedLevel, 20) : getSukunaLevel(player);

        // The game mode id is saved before switching to spectator, so endPossession can restore
        // it. If this key is missing when the mode is restored, it reads as 0.
        player.getPersistentData().m_128405_(POSSESS_PREV_GAMEMODE_KEY, player.f_8941_.m_9290_().m_46392_());

        EntityType<? extends LivingEntity> type = pickBodyType(player);
        LivingEntity entity = type.m_20615_(player.m_9236_());
        // The method returns before any player state is changed. A failed spawn therefore leaves
        // the player in their own game mode.
        if (entity == null) return null;

        entity.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_());
        entity.m_6593_(player.m_5446_());
        entity.m_20340_(true);

        entity.getPersistentData().m_128379_(POSSESS_ENTITY_MARKER, true);
        entity.getPersistentData().m_128359_(POSSESS_OWNER_KEY, player.m_20149_());
        entity.getPersistentData().m_128405_(POSSESS_LEVEL_KEY, level);

        if (entity instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21557_(false);

            // Give the possessed mob the player's own weapon + armor so its melee swings
            // are no weaker than a regular player's. Copies (not the originals) so we
            // never break player inventory state if the mob handles items.
            mob.m_8061_(EquipmentSlot.MAINHAND, player.m_21205_().m_41777_());
            mob.m_8061_(EquipmentSlot.OFFHAND, player.m_21206_().m_41777_());
            mob.m_8061_(EquipmentSlot.HEAD, player.m_6844_(EquipmentSlot.HEAD).m_41777_());
            mob.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.CHEST).m_41777_());
            mob.m_8061_(EquipmentSlot.LEGS, player.m_6844_(EquipmentSlot.LEGS).m_41777_());
            mob.m_8061_(EquipmentSlot.FEET, player.m_6844_(EquipmentSlot.FEET).m_41777_());
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.m_21409_(slot, 0.0F);
        }

        // The body is added to the world before the player switches to spectator. Its UUID is then
        // stored, and that stored UUID is what the per-tick checks look up.
        player.m_284548_().m_7967_(entity);

        player.f_8941_.m_143473_(GameType.SPECTATOR);
        player.getPersistentData().m_128379_(POSSESSED_KEY, true);
        player.getPersistentData().m_128359_(POSSESS_ENTITY_UUID_KEY, entity.m_20149_());

        // The client is told about the state change; the same packet is sent on login so the
        // client stays in sync.
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SukunaPossessStatePacket(true));

        player.m_5661_(Component.m_237115_("message.rjjk.sukuna_possess_start"), true);
        return entity;
    }

    /**
     * Discards the entity, resets the camera, returns the player to their saved game mode
     * and optionally applies the cooldown.
     */
    private static void endPossession(ServerPlayer player, boolean grantCooldown) {
        // The body is removed first, while the stored UUID is still present. Clearing the UUID
        // before this would leave the body unfindable and orphaned in the world.
        discardPossessEntity(player);

        // The camera is reset to the player before the game mode is restored, so a player leaving
        // spectator is not still viewing through the discarded body.
        player.m_9213_(player);
        restoreGameMode(player);

        player.getPersistentData().m_128473_(POSSESS_ENTITY_UUID_KEY);
        // The flag is cleared before the cooldown and messages are applied. A death event fired
        // after this point for the same body then sees the player as not possessing and does
        // nothing.
        player.getPersistentData().m_128379_(POSSESSED_KEY, false);
        // Strip the Cursed Technique mob effect and release the actively-cast skill slot.
        player.getPersistentData().m_128347_("skill", 0);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SukunaPossessStatePacket(false));

        // Only a toggle or the body's death grants the cooldown. A forced end, the owner dying, or
        // a lost body ends the possession without one.
        if (grantCooldown) {
            player.m_147215_(new MobEffectInstance(
                    ModMobEffects.SUKUNA_COOLDOWN.get(), POSSESSION_COOLDOWN_TICKS, 0, false, false), null);
            // Clearing Sukuna possession also removes the Sukuna buff, but only for Itadori.
            if (isItadoriTechnique(player)) {
                player.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
                player.m_5661_(Component.m_237115_("message.rjjk.sukuna_possess_clear_sukuna"), true);
            }
        }

        player.m_5661_(Component.m_237115_("message.rjjk.sukuna_possess_end"), true);
    }

    /** Reads the current Sukuna buff level (1-20). Returns 0 if the player has no buff. */
    private static int getSukunaLevel(ServerPlayer player) {
        MobEffectInstance sukuna = player.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (sukuna == null) return 0;
        // clamp amplifier to 0-19 → level 1-20
        return Math.max(1, Math.min(sukuna.m_19564_(), 19) + 1);
    }

    /** Returns the body entity type to spawn based on the player's cursed technique. */
    private static EntityType<? extends LivingEntity> pickBodyType(ServerPlayer player) {
        // This is a one-element array so the lambda can set it. A player without the capability
        // gets the plain Sukuna body.
        final boolean[] fushiguro = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCurseTechnique == 6.0) {
                        fushiguro[0] = true;
                    }
                });
        if (fushiguro[0]) {
            return JujutsucraftModEntities.SUKUNA_FUSHIGURO.get();
        }
        return JujutsucraftModEntities.SUKUNA.get();
    }

    /** Returns true when the player's CursedTechnique is Itadori (21). */
    private static boolean isItadoriTechnique(ServerPlayer player) {
        final boolean[] result = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCurseTechnique == 21.0) result[0] = true;
                });
        return result[0];
    }

    private static Entity findPossessEntity(ServerPlayer player) {
        String uuidStr = player.getPersistentData().m_128461_(POSSESS_ENTITY_UUID_KEY);
        // A missing key reads as an empty string, meaning no body is recorded. A malformed UUID
        // below is treated the same way.
        if (uuidStr.isEmpty()) return null;
        try {
            UUID uuid = UUID.fromString(uuidStr);
            // Only the player's current server level is searched. A body in another dimension is
            // therefore not found, which ends the possession on the next player tick.
            return player.m_284548_().m_8791_(uuid);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void discardPossessEntity(ServerPlayer player) {
        Entity entity = findPossessEntity(player);
        if (entity != null) {
            entity.m_146870_();
        }
    }

    private static void restoreGameMode(ServerPlayer player) {
        int prev = player.getPersistentData().m_128451_(POSSESS_PREV_GAMEMODE_KEY);
        GameType gameType = GameType.m_46393_(prev);
        // The game mode is only set when it differs, to avoid a redundant mode change.
        if (player.f_8941_.m_9290_() != gameType) {
            player.f_8941_.m_143473_(gameType);
        }
        player.getPersistentData().m_128473_(POSSESS_PREV_GAMEMODE_KEY);
    }

    /**
     * Per-tick enforcement on possessed Sukuna bodies: re-applies the level-scaled
     * configuration and keeps the owner's camera on the body.
     * <p>Runs at LOWEST priority so it executes after other handlers of this event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityTick(LivingEvent.LivingTickEvent event) {
        // This handler and the other tick and death handlers return early on the client side, so
        // only server state is changed.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!entity.getPersistentData().m_128471_(POSSESS_ENTITY_MARKER)) return;
        if (!entity.m_6084_()) return;

        applyEntityConfig(entity);

        // Find owner to gate on possession state.
        ServerPlayer owner = findOwnerPlayer(entity);
        // A body whose owner is offline or no longer possessing is discarded. This also removes a
        // body left behind when its entity UUID was cleared on respawn or login.
        if (owner == null || !owner.getPersistentData().m_128471_(POSSESSED_KEY)) {
            entity.m_146870_();
            return;
        }
        // Keep the owner's view locked onto the body.
        owner.m_9213_(entity);
        if (owner.f_8941_.m_9290_() != GameType.SPECTATOR) {
            owner.f_8941_.m_143473_(GameType.SPECTATOR);
        }
    }

    /**
     * Idempotently (re)applies the possessed-Sukuna body's configuration every tick:
     *   - max HP and armor scaled by level, follow range tripled
     *   - full heal once on the first tick
     *   - Strength and Sukuna effects at level-based amplifiers, plus Resistance and Jump Boost
     *   - Guardian Slash NBT flag forced to false
     */
    private static void applyEntityConfig(LivingEntity entity) {
        // The stored level is clamped to 1..20 again here, so a missing tag (read as 0) or an
        // out-of-range value still indexes the tables safely. A missing tag gives level 1: 500 HP,
        // Strength 14, armor 15.
        int level = Math.max(1, Math.min(20, entity.getPersistentData().m_128451_(POSSESS_LEVEL_KEY)));
        int hp = LEVEL_HP[level - 1];
        int str = LEVEL_STR[level - 1];
        int armor = LEVEL_ARMOR[level - 1];

        AttributeInstance hpAttr = entity.m_21051_(Attributes.f_22276_);
        if (hpAttr != null) hpAttr.m_22100_(hp);

        AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
        if (armorAttr != null) armorAttr.m_22100_(armor);

        AttributeInstance followAttr = entity.m_21051_(Attributes.f_22277_);
        if (followAttr != null) {
            // The tripled value is computed once and then read back every tick. Recomputing from
            // the current base would triple it again on each tick, because the line below
            // overwrites that base with the cached value.
            if (!entity.getPersistentData().m_128441_(POSSESS_FOLLOW_KEY)) {
                // Cache the first observed base value bumped to 3x.
                entity.getPersistentData().m_128347_(POSSESS_FOLLOW_KEY, followAttr.m_22115_() * 3);
            }
            followAttr.m_22100_(entity.getPersistentData().m_128459_(POSSESS_FOLLOW_KEY));
        }

        // The heal runs once, guarded by this flag. On later ticks the max HP is only re-set, so
        // damage taken by the body is not undone.
        if (!entity.getPersistentData().m_128471_(POSSESS_APPLIED_KEY)) {
            entity.m_21153_(entity.m_21233_());
            entity.getPersistentData().m_128379_(POSSESS_APPLIED_KEY, true);
        }

        // Re-apply every tick so they can't time out.
        entity.m_147215_(new MobEffectInstance(
                MobEffects.f_19600_, -1, str - 1, false, false, true), null);
        entity.m_147215_(new MobEffectInstance(
                JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, level - 1, false, false, true), null);

        entity.getPersistentData().m_128379_("rjjk_guardian_slash", false);

        // Resistance + Jump Boost.
        entity.m_147215_(new MobEffectInstance(
                MobEffects.f_19606_, -1, 3, false, false, true), null);
        entity.m_147215_(new MobEffectInstance(
                MobEffects.f_19603_, -1, 3, false, false, true), null);
    }

    private static ServerPlayer findOwnerPlayer(Entity entity) {
        String ownerUuid = entity.getPersistentData().m_128461_(POSSESS_OWNER_KEY);
        if (ownerUuid.isEmpty()) return null;
        try {
            // The server can be null, in which case the owner is treated as not found.
            return entity.m_9236_().m_7654_() != null
                    ? entity.m_9236_().m_7654_().m_6846_().m_11259_(UUID.fromString(ownerUuid))
                    : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** When the possessed body dies, end the player's possession and start cooldown. */
    @SubscribeEvent
    public static void onPossessEntityDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();
        if (!entity.getPersistentData().m_128471_(POSSESS_ENTITY_MARKER)) return;

        ServerPlayer owner = findOwnerPlayer(entity);
        // When there is no owner online, nothing is ended here; the owner's state is reconciled at
        // login instead.
        if (owner == null) return;
        if (!owner.getPersistentData().m_128471_(POSSESSED_KEY)) return;

        endPossession(owner, true);
    }

    /** Safety net: every player tick, if we somehow lost the entity, end the possession. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POSSESSED_KEY)) return;

        // If the player died while possessing, end the possession without a cooldown.
        if (player.m_21224_()) {
            endPossession(player, false);
            return;
        }

        // The entity is missing, for example unloaded, killed without a death event, or in another
        // dimension, so the possession is ended without a cooldown.
        if (findPossessEntity(player) == null) {
            endPossession(player, false);
            return;
        }

        // Force back to spectator if something else switched their game mode.
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            player.f_8941_.m_143473_(GameType.SPECTATOR);
        }
    }

    /** On respawn, drop any leftover possession state so the player can use their own body again. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only clones caused by death are reset. A return from the End keeps the possession state.
        if (!event.isWasDeath()) return;
        if (event.getEntity() instanceof ServerPlayer sp) {
            // The camera is reset here; the game mode is not. The saved mode key is removed below,
            // so the previous mode is not restored on this path.
            sp.m_9213_(sp);
        }
        event.getEntity().getPersistentData().m_128379_(POSSESSED_KEY, false);
        event.getEntity().getPersistentData().m_128473_(POSSESS_ENTITY_UUID_KEY);
        event.getEntity().getPersistentData().m_128473_(POSSESS_PREV_GAMEMODE_KEY);
    }

    /** Re-sync state on login (e.g. after disconnect) so the client HUD/controls match the server. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean possessed = player.getPersistentData().m_128471_(POSSESSED_KEY);
        // If we logged out mid-possession and the body is gone,
        // recover by returning the player to their real game mode.
        if (possessed && findPossessEntity(player) == null) {
            restoreGameMode(player);
            player.getPersistentData().m_128379_(POSSESSED_KEY, false);
            player.getPersistentData().m_128473_(POSSESS_ENTITY_UUID_KEY);
            possessed = false;
        }
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SukunaPossessStatePacket(possessed));
    }
}
