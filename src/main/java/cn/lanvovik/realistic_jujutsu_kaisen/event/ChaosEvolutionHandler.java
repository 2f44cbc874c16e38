/*
 * Server-side rules for a power set stored as flags in a player's persistent data. applyStone sets
 * the flags, the player tick keeps armor, flight and the flag-driven effects in step with them,
 * and handleMaruSkill turns a skill number into one of seven actions. Those actions replace
 * terrain, launch a ball entity that the server tick moves each tick, strike targets through
 * deepKill, or freeze one level's clock and mob AI through the shared static stasis fields. Event
 * handlers at highest and lowest priority cancel attacks, damage, death and harmful effects for
 * barrier holders, and send lethal hits to the second-bar flag. Entities that deepKill leaves
 * dying are tracked in two maps until the server tick erases them.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosEvolutionOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosStasisStatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ChaosEvolutionHandler {

    /**
     * Persistent-data flag that marks a player as holding the power; applyStone sets it, isActive
     * reads it, the player tick removes it when the technique is gone, and onPlayerClone carries
     * it across death.
     */
    public static final String ACTIVE_KEY = "rjjk_chaos_evolution";
    /**
     * Flag that toggleWorldBarrier flips; it, not the effect, is the source of truth, because the
     * player tick re-adds the barrier effect whenever the flag is set and the effect is missing.
     */
    public static final String BARRIER_KEY = "rjjk_chaos_world_barrier";
    /**
     * Re-entry guard for rejectNonPlayerCaster, held only while that method is running.
     */
    private static final String REJECTING_KEY = "rjjk_chaos_rejecting";
    /**
     * Set when a lethal hit or a cancelled death hands the player to the second bar, and cleared
     * by the player tick once health is back to half of max; while it is set, hurt and damage
     * events on the player are cancelled.
     */
    public static final String SECOND_ENGAGED_KEY = "rjjk_chaos_second_engaged";
    /**
     * Comma-joined block ids of the last mix palette, kept on the player and copied on respawn.
     */
    public static final String PALETTE_KEY = "rjjk_chaos_palette";
    /**
     * handleMaruSkill reduces the incoming skill value modulo this number before matching slots,
     * e.g. 11324.0 % 11300.0 = 24.0, which rounds to 24 and selects the slash.
     */
    public static final double SKILL_BASE = 11300.0D;

    /**
     * Slot numbers matched against the rounded remainder from handleMaruSkill; any remainder
     * outside 22..28 falls to the empty default branch.
     */
    public static final int SLOT_WORLD_BARRIER = 22;
    public static final int SLOT_MATTER_EVOLUTION = 23;
    public static final int SLOT_SLASH = 24;
    public static final int SLOT_ANNIHILATION = 25;
    public static final int SLOT_ASCENSION = 26;
    public static final int SLOT_STASIS = 27;
    public static final int SLOT_CHAOS_LAW = 28;

    /**
     * Length of the cooldown effect that handleMaruSkill applies on every call, including calls
     * the use check then rejects.
     */
    private static final int SKILL_COOLDOWN_TICKS = 40;

    /**
     * Duration in ticks of the plain Regeneration given to non-players in place of chaos buffs.
     */
    private static final int NPC_CHAOS_REGEN_DURATION = 200;

    /**
     * Armor base value forced on active players; clearArmorInfinity only resets a base at or above
     * this value.
     */
    private static final double ARMOR_INFINITY = 1.0E9D;

    /**
     * Reach of the slash: the box inflation in crouch mode, and the ray length and box length in
     * findTarget.
     */
    private static final double TARGET_RANGE = 64.0D;
    /**
     * Upper bound on deepKill repeats per slash target; the loop also stops once the target is
     * removed or in the dying pose.
     */
    private static final int SLASH_HITS = 20;
    private static final int MATTER_RADIUS = 100;
    /**
     * Limits applied by clampMatterRadius to the radius the mix request supplies.
     */
    private static final int MATTER_RADIUS_MIN = 1;
    private static final int MATTER_RADIUS_MAX = 500;

    /**
     * Flag flipped by toggleDivinity; while it is set, the player tick re-adds the divinity effect
     * if it is missing.
     */
    public static final String DIVINITY_KEY = "rjjk_chaos_divinity";
    /**
     * Marks the spawned ball entity so the server tick advances it, and so target scans skip it.
     */
    public static final String BALL_KEY = "rjjk_chaos_ball";
    /**
     * Per-ball state kept in the ball's own persistent data: spawn time, distance flown, unit
     * direction and the owner's feet position at cast time.
     */
    private static final String BALL_SPAWN_TIME = "rjjk_chaos_ball_time";
    private static final String BALL_TRAVELED = "rjjk_chaos_ball_traveled";
    private static final String BALL_DIR_X = "rjjk_chaos_ball_dx";
    private static final String BALL_DIR_Y = "rjjk_chaos_ball_dy";
    private static final String BALL_DIR_Z = "rjjk_chaos_ball_dz";
    private static final String BALL_OWNER_X = "rjjk_chaos_ball_ox";
    private static final String BALL_OWNER_Y = "rjjk_chaos_ball_oy";
    private static final String BALL_OWNER_Z = "rjjk_chaos_ball_oz";
    /**
     * Blocks whose centres lie within this distance of the owner's recorded feet are left intact
     * by breakSphere.
     */
    private static final double BALL_OWNER_PROTECT_RADIUS = 2.5D;
    /**
     * Blocks moved per server tick; with BALL_MAX_FLIGHT of 1000 the ball lasts at most 1000 / 2 =
     * 500 steps.
     */
    private static final double BALL_SPEED = 2.0D;
    /**
     * Used both as the size of the area searched for living targets and as the radius of the
     * sphere cleared along the flight path.
     */
    private static final int BALL_TRAIL_RADIUS = 6;
    private static final double BALL_MAX_FLIGHT = 1000.0D;
    /**
     * Radius for both block clearing and killing when the ball detonates.
     */
    private static final int BALL_DETONATE_RADIUS = 50;

    // Entities left in the dying state by deepKill; erased if still present after the grace period.
    private static final Map<UUID, Long> SLAIN_DEADLINE = new HashMap<>();
    /**
     * Dimension of each tracked entity, so the server tick can look it up in the right level;
     * entries are added and removed together with SLAIN_DEADLINE.
     */
    private static final Map<UUID, ResourceKey<Level>> SLAIN_DIM = new HashMap<>();
    /**
     * Ticks a dying entity is given to finish dying before forceErase removes it.
     */
    private static final int SLAIN_GRACE_TICKS = 20;

    /**
     * Single server-wide stasis state: at most one level is frozen at a time. The fields are
     * volatile so a write on one thread is seen by reads on another; clientStasis is only written
     * by setClientStasis.
     */
    private static volatile boolean stasisActive = false;
    /**
     * Overwritten with the level's day time when a pause starts; the server tick writes it back to
     * the frozen level every tick.
     */
    private static volatile long stasisDayTime = 6000L;
    private static volatile ServerLevel stasisLevel = null;
    private static volatile boolean clientStasis = false;

    public static void setClientStasis(boolean active) {
        clientStasis = active;
    }

    /**
     * True when either the server-side flag or the client-side copy is set.
     */
    public static boolean isStasisActive() {
        return stasisActive || clientStasis;
    }

    private ChaosEvolutionHandler() {
    }


    /**
     * Server-only. Resets the second-bar flag and applies armor and flight at once rather than
     * waiting for the next player tick.
     */
    public static void applyStone(Player player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        player.getPersistentData().putBoolean(ACTIVE_KEY, true);
        player.getPersistentData().putBoolean(SECOND_ENGAGED_KEY, false);
        applyArmorInfinity(player);
        grantFlight(player);
        if (player instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal(
                    "§6[混沌衍化石] 混沌衍化已觉醒：护甲 ∞、自由飞行、六大混沌技能已解锁。第一血条归零后金色第二血条(∞)接管；回血至 50% 以上继续使用第一血条。"),
                    false);
        }
    }

    public static boolean isActive(Player player) {
        return player != null && player.getPersistentData().getBoolean(ACTIVE_KEY);
    }

    /**
     * Matches all three chaos effects; isNpcChaosRegenBuff below matches only the barrier and
     * divinity effects, which are the two a non-player trades for regeneration.
     */
    public static boolean isChaosBuff(MobEffect effect) {
        return effect == ModMobEffects.WORLD_BARRIER.get()
                || effect == ModMobEffects.CHAOS_SECOND_BAR.get()
                || effect == ModMobEffects.CHAOS_DIVINITY.get();
    }

    public static boolean isNpcChaosRegenBuff(MobEffect effect) {
        return effect == ModMobEffects.WORLD_BARRIER.get()
                || effect == ModMobEffects.CHAOS_DIVINITY.get();
    }

    public static void applyNpcChaosRegen(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        entity.removeEffect(ModMobEffects.WORLD_BARRIER.get());
        entity.removeEffect(ModMobEffects.CHAOS_SECOND_BAR.get());
        entity.removeEffect(ModMobEffects.CHAOS_DIVINITY.get());
        entity.forceAddEffect(new MobEffectInstance(MobEffects.REGENERATION, NPC_CHAOS_REGEN_DURATION, 0, false, false), null);
    }

    /**
     * Reads the persistent flag, not the effect, so it stays true while the effect is briefly
     * missing.
     */
    public static boolean isBarrierOn(Player player) {
        return player != null && player.getPersistentData().getBoolean(BARRIER_KEY);
    }

    /**
     * Both the stone flag and the technique are required; either alone fails.
     */
    public static boolean canUse(ServerPlayer player) {
        return isActive(player) && WorldTuningHandler.hasMaruruTechnique(player);
    }

    /**
     * The guard flag stops a nested call for the same entity from starting a second kill while one
     * is in progress; the finally block clears it, so later calls work again even when the kill
     * throws.
     */
    public static void rejectNonPlayerCaster(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        if (entity.getPersistentData().getBoolean(REJECTING_KEY)) {
            return;
        }
        entity.getPersistentData().putBoolean(REJECTING_KEY, true);
        try {
            entity.setInvulnerable(false);
            entity.invulnerableTime = 0;
            entity.removeEffect(ModMobEffects.WORLD_BARRIER.get());
            entity.removeEffect(ModMobEffects.CHAOS_SECOND_BAR.get());
            entity.removeEffect(ModMobEffects.CHAOS_DIVINITY.get());

            VoidDimensionalSlashHandler.breakAllDefenses(entity);
            deepKill(entity);
        } finally {
            entity.getPersistentData().putBoolean(REJECTING_KEY, false);
        }
    }

    private static boolean hasAnyChaosBuff(LivingEntity entity) {
        return entity.hasEffect(ModMobEffects.WORLD_BARRIER.get())
                || entity.hasEffect(ModMobEffects.CHAOS_SECOND_BAR.get())
                || entity.hasEffect(ModMobEffects.CHAOS_DIVINITY.get());
    }



    /**
     * The skill value is reset to 0 and the cooldown effect replaced before the use check, so a
     * rejected call still starts the 40-tick cooldown. The slot comes from the rounded remainder,
     * e.g. 22600.0 + 27 gives 27 and toggles stasis; any other remainder does nothing.
     */
    public static void handleMaruSkill(ServerPlayer player, double skill) {
        player.getPersistentData().putDouble("skill", 0);
        player.removeEffect(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        player.forceAddEffect(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                SKILL_COOLDOWN_TICKS, 0, false, false), null);

        if (!canUse(player)) {
            player.sendSystemMessage(Component.literal("[混沌衍化] 需要吃下混沌衍化石且选择马鲁鲁术式。"));
            return;
        }

        int s = (int) Math.round(skill % SKILL_BASE);
        switch (s) {
            case SLOT_WORLD_BARRIER -> toggleWorldBarrier(player);
            case SLOT_MATTER_EVOLUTION -> openMatterEvolution(player);
            case SLOT_SLASH -> castSlash(player);
            case SLOT_ANNIHILATION -> castAnnihilation(player);
            case SLOT_ASCENSION -> toggleDivinity(player);
            case SLOT_STASIS -> toggleStasis(player);
            case SLOT_CHAOS_LAW -> ChaosLawHandler.handleSkill(player);
            default -> {
            }
        }
    }



    /**
     * Flips the flag and applies the barrier effect with infinite duration and a visible icon (the
     * last constructor argument).
     */
    public static void toggleWorldBarrier(ServerPlayer player) {
        boolean on = !isBarrierOn(player);
        player.getPersistentData().putBoolean(BARRIER_KEY, on);
        if (on) {
            player.forceAddEffect(new MobEffectInstance(ModMobEffects.WORLD_BARRIER.get(),
                    MobEffectInstance.INFINITE_DURATION, 0, false, false, true), null);
            player.sendSystemMessage(Component.literal("§6[混沌:世界壁垒] 世界之壁已展开，一切伤害与效果皆被隔绝。"));
        } else {
            player.removeEffect(ModMobEffects.WORLD_BARRIER.get());
            player.sendSystemMessage(Component.literal("§7[混沌:世界壁垒] 世界之壁已收起。"));
        }
    }



    /**
     * Crouching selects mix mode and lists every non-air block id; otherwise every non-air item id
     * is listed. The whole list goes to this player alone in one packet, together with the mode
     * flag.
     */
    private static void openMatterEvolution(ServerPlayer player) {
        boolean mix = player.isCrouching();
        List<String> ids = new ArrayList<>();
        if (mix) {
            for (ResourceLocation rl : BuiltInRegistries.BLOCK.keySet()) {
                if (BuiltInRegistries.BLOCK.get(rl) != Blocks.AIR) {
                    ids.add(rl.toString());
                }
            }
        } else {
            for (ResourceLocation rl : BuiltInRegistries.ITEM.keySet()) {
                if (BuiltInRegistries.ITEM.get(rl) != Items.AIR) {
                    ids.add(rl.toString());
                }
            }
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChaosEvolutionOpenPacket(mix, ids));
    }

    /**
     * Re-checks canUse because this runs on its own, apart from the skill call. Item mode hands
     * out one stack per id; mix mode clamps the radius and depth, saves the palette and rebuilds
     * the terrain. An empty id list does nothing.
     */
    public static void onBlockSelect(ServerPlayer player, boolean mix, List<String> ids, int radius, int yBottom) {
        if (!canUse(player) || ids.isEmpty()) {
            return;
        }
        if (!mix) {
            for (String id : ids) {
                giveEntry(player, id);
            }
            return;
        }
        int r = clampMatterRadius(radius);
        int yb = clampMatterBottom(player, yBottom);
        player.getPersistentData().putString(PALETTE_KEY, String.join(",", ids));
        int replaced = convertTerrain(player, ids, r, yb);
        player.sendSystemMessage(Component.literal(String.format(
                "§6[混沌:物质衍化] 已用 %d 种方块混合替换半径 %d 格、深度到 Y=%d 的方块，共 %d 格。",
                ids.size(), r, yb, replaced)));
    }

    /**
     * Examples: 0 becomes 1, 750 becomes 500, 30 stays 30.
     */
    private static int clampMatterRadius(int radius) {
        if (radius < MATTER_RADIUS_MIN) {
            return MATTER_RADIUS_MIN;
        }
        return Math.min(radius, MATTER_RADIUS_MAX);
    }

    /**
     * The bottom may not go above the player's block Y or below the build floor; e.g. a player at
     * Y 70 asking for 100 gets 70, and asking for -200 with a floor of -64 gets -64.
     */
    private static int clampMatterBottom(ServerPlayer player, int yBottom) {
        int top = player.getBlockY();
        int min = player.level().getMinBuildHeight();
        return Math.max(min, Math.min(yBottom, top));
    }

    /**
     * The item registry returns air for unknown ids, so that case falls back to the block with the
     * same id and its item form. Stacks are sized to min(max stack, 64), e.g. 16 for a 16-stack
     * item; a stack that does not fit is dropped at the player, and a malformed id is ignored.
     */
    private static void giveEntry(ServerPlayer player, String id) {
        try {
            ResourceLocation rl = new ResourceLocation(id);
            Item item = BuiltInRegistries.ITEM.get(rl);
            ItemStack stack = item == Items.AIR
                    ? new ItemStack(BuiltInRegistries.BLOCK.get(rl).asItem())
                    : new ItemStack(item);
            if (stack.isEmpty()) {
                return;
            }
            stack.setCount(Math.min(stack.getMaxStackSize(), 64));
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a palette of block states from the ids, dropping air and unparsable ids, then
     * replaces every non-air block in a vertical cylinder around the player with a random palette
     * entry and returns how many were replaced.
     */
    private static int convertTerrain(ServerPlayer player, List<String> paletteIds, int radius, int bottomY) {
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        List<BlockState> palette = new ArrayList<>();
        for (String id : paletteIds) {
            try {
                Block block = BuiltInRegistries.BLOCK.get(new ResourceLocation(id));
                if (block != Blocks.AIR) {
                    palette.add(block.defaultBlockState());
                }
            } catch (Exception ignored) {
            }
        }
        if (palette.isEmpty()) {
            return 0;
        }
        int cx = player.getBlockX();
        int cz = player.getBlockZ();
        int top = player.getBlockY();
        int bottom = Math.max(level.getMinBuildHeight(), Math.min(bottomY, top));
        int replaced = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Columns are kept when dx²+dz² ≤ r², e.g. with radius 2 the offset (2,0) is kept (4 ≤ 4)
        // but (2,1) is not (5 > 4), giving 13 columns.
        int r2 = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > r2) {
                    continue;
                }
                // Each column is scanned downward from the player's block Y to the clamped bottom.
                for (int y = top; y >= bottom; y--) {
                    pos.set(cx + dx, y, cz + dz);
                    // Every Y in the column lies in the same chunk, so an unloaded chunk ends the
                    // column rather than skipping one block.
                    if (!level.hasChunkAt(pos)) {
                        break;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // Each block draws independently, so a palette of two ids yields a roughly
                    // even random mix.
                    BlockState pick = palette.get(ThreadLocalRandom.current().nextInt(palette.size()));
                    // Flag 3 notifies neighbours and sends the change to clients.
                    level.setBlock(pos, pick, 3);
                    replaced++;
                }
            }
        }
        return replaced;
    }



    /**
     * Crouching targets every living entity other than the caster in a 64-block box around it;
     * otherwise only the entity findTarget picks along the view ray.
     */
    private static void castSlash(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        List<LivingEntity> targets;
        if (player.isCrouching()) {
            AABB box = player.getBoundingBox().inflate(TARGET_RANGE);
            targets = new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class, box,
                    candidate -> candidate != player && candidate.isAlive()));
        } else {
            LivingEntity single = findTarget(player);
            targets = new ArrayList<>();
            if (single != null) {
                targets.add(single);
            }
        }
        if (targets.isEmpty()) {
            player.sendSystemMessage(Component.literal("§7[混沌:斩] 周围没有目标。"));
            return;
        }
        for (LivingEntity target : targets) {
            spawnSlashEffects(level, target);
            // deepKill is repeated, with the caster credited, until the target is removed, enters
            // the dying pose, or 20 hits are spent.
            for (int hit = 0; hit < SLASH_HITS && !target.isRemoved(); hit++) {
                deepKill(target, player);
                if (target.getPose() == Pose.DYING) {
                    break;
                }
            }
        }
        if (player.isCrouching()) {
            player.sendSystemMessage(Component.literal(String.format(
                    "§c[混沌:斩] 已斩灭周围 %d 个目标。", targets.size())));
        } else {
            player.sendSystemMessage(Component.literal("§c[混沌:斩] 已斩灭目标。"));
        }
    }

    /**
     * Effects are centred at half the target's height. The mod particles go through
     * sendFrontParticles to every player in the level, while the vanilla crit goes through the
     * normal sendParticles path.
     */
    private static void spawnSlashEffects(ServerLevel level, LivingEntity target) {
        double x = target.getX();
        double y = target.getY() + target.getBbHeight() * 0.5D;
        double z = target.getZ();
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_SLASH.get(),
                x, y, z, 24, 1.2D, 1.2D, 1.2D, 0.05D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_BLACK_FLASH_1.get(),
                x, y, z, 12, 0.8D, 0.8D, 0.8D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_THUNDER_BLUE.get(),
                x, y, z, 10, 0.7D, 0.9D, 0.7D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE.get(),
                x, y, z, 8, 0.7D, 0.9D, 0.7D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_UNLIMITED_VOID.get(),
                x, y, z, 14, 0.9D, 0.9D, 0.9D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(),
                x, y, z, 12, 0.8D, 0.8D, 0.8D, 0.05D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(),
                x, y, z, 12, 0.8D, 0.8D, 0.8D, 0.05D);
        level.sendParticles(ParticleTypes.CRIT, x, y, z, 8, 0.5D, 0.5D, 0.5D, 0.0D);
    }

    // Sends particles with the override-limiter flag so they render at any distance.
    private static void sendFrontParticles(ServerLevel level, ParticleOptions particle,
                                           double x, double y, double z, int count,
                                           double dx, double dy, double dz, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(
                particle, true, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        // The packet goes to every player in this level, whatever their distance from the point.
        for (ServerPlayer sp : level.players()) {
            sp.connection.send(packet);
        }
    }



    /**
     * The ball starts two blocks in front of the eyes, so it does not begin inside the caster; the
     * owner's feet are captured now and protect that spot for the whole flight.
     */
    private static void castAnnihilation(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        Vec3 start = eye.add(dir.scale(2.0D));

        spawnBall(level, start, dir, new Vec3(player.getX(), player.getY(), player.getZ()));

        player.sendSystemMessage(Component.literal("§c[混沌：湮] 湮灭之球已释放。"));
    }

    /**
     * The ball is spawned from a null tag at the block containing the start point, then moved to
     * the exact point. It is made invulnerable, weightless and AI-less, and its flight state is
     * stored in its own persistent data, so advanceBall needs no other storage.
     */
    private static void spawnBall(ServerLevel level, Vec3 at, Vec3 dir, Vec3 ownerFeet) {
        EntityType<?> type = (EntityType<?>) JujutsucraftModEntities.ENERGY_BALL_WHITE.get();
        Entity ball = type.spawn(level, (CompoundTag) null, null,
                BlockPos.containing(at), MobSpawnType.MOB_SUMMONED, false, false);
        if (ball == null) {
            return;
        }
        ball.moveTo(at.x, at.y, at.z, 0.0F, 0.0F);
        ball.setInvulnerable(true);
        ball.setNoGravity(true);
        if (ball instanceof Mob mob) {
            mob.setNoAi(true);
            mob.setTarget(null);
        }
        var data = ball.getPersistentData();
        data.putBoolean(BALL_KEY, true);
        data.putLong(BALL_SPAWN_TIME, level.getGameTime());
        data.putDouble(BALL_TRAVELED, 0.0D);
        data.putDouble(BALL_DIR_X, dir.x);
        data.putDouble(BALL_DIR_Y, dir.y);
        data.putDouble(BALL_DIR_Z, dir.z);
        data.putDouble(BALL_OWNER_X, ownerFeet.x);
        data.putDouble(BALL_OWNER_Y, ownerFeet.y);
        data.putDouble(BALL_OWNER_Z, ownerFeet.z);
        level.addFreshEntity(ball);
    }

    /**
     * Run once per server tick per ball. A near-zero stored direction discards the ball. Otherwise
     * it moves 2 blocks and detonates if a target is near; if not, it adds 2 to the distance
     * flown. The step that reaches 1000 discards the ball before it clears its trail.
     */
    private static void advanceBall(ServerLevel level, Entity ball) {
        var data = ball.getPersistentData();
        Vec3 dir = new Vec3(data.getDouble(BALL_DIR_X), data.getDouble(BALL_DIR_Y), data.getDouble(BALL_DIR_Z));
        if (dir.lengthSqr() < 1.0E-7D) {
            ball.discard();
            return;
        }
        dir = dir.normalize();
        Vec3 next = new Vec3(ball.getX() + dir.x * BALL_SPEED, ball.getY() + dir.y * BALL_SPEED, ball.getZ() + dir.z * BALL_SPEED);
        ball.moveTo(next.x, next.y, next.z, ball.getYRot(), ball.getXRot());
        Vec3 ownerFeet = new Vec3(data.getDouble(BALL_OWNER_X), data.getDouble(BALL_OWNER_Y), data.getDouble(BALL_OWNER_Z));

        if (hasLivingTarget(level, next, BALL_TRAIL_RADIUS)) {
            detonate(level, next, ownerFeet);
            ball.discard();
            return;
        }

        double traveled = data.getDouble(BALL_TRAVELED) + BALL_SPEED;
        data.putDouble(BALL_TRAVELED, traveled);
        if (traveled >= BALL_MAX_FLIGHT) {
            ball.discard();
            return;
        }

        breakSphere(level, next, BALL_TRAIL_RADIUS, ownerFeet);
        spawnAnnihilationEffects(level, next);
    }

    /**
     * The search area is an axis-aligned cube 2×radius on a side, so corners beyond the radius
     * also count. Players and other ball-marked entities never trigger it.
     */
    private static boolean hasLivingTarget(ServerLevel level, Vec3 center, int radius) {
        AABB box = new AABB(center, center).inflate(radius);
        return !level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate instanceof Player == false
                        && candidate.isAlive()
                        && !candidate.getPersistentData().getBoolean(BALL_KEY)).isEmpty();
    }

    /**
     * Blocks are cleared first, then entities are killed; the owner's recorded feet stay
     * protected, and players are not targets.
     */
    private static void detonate(ServerLevel level, Vec3 center, Vec3 ownerFeet) {
        breakSphere(level, center, BALL_DETONATE_RADIUS, ownerFeet);
        killInSphere(level, center, BALL_DETONATE_RADIUS);
        spawnAnnihilationEffects(level, center);
        sendFrontParticles(level, ParticleTypes.EXPLOSION_EMITTER, center.x, center.y, center.z, 6, 3.0D, 3.0D, 3.0D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_GRAVITY.get(), center.x, center.y, center.z, 40, 5.0D, 5.0D, 5.0D, 0.05D);
    }

    /**
     * Gathers targets through an axis-aligned cube of half-width radius, with the same player and
     * ball exclusions as hasLivingTarget, and deepKills each without credit.
     */
    private static void killInSphere(ServerLevel level, Vec3 center, int radius) {
        AABB box = new AABB(center, center).inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate instanceof Player == false
                        && candidate.isAlive()
                        && !candidate.getPersistentData().getBoolean(BALL_KEY))) {
            deepKill(target);
        }
    }

    private static void spawnAnnihilationEffects(ServerLevel level, Vec3 at) {
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_GRAVITY.get(), at.x, at.y, at.z, 14, 2.0D, 2.0D, 2.0D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_FLAME_PURPLE.get(), at.x, at.y, at.z, 12, 1.8D, 1.8D, 1.8D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_BIG_SMOKE.get(), at.x, at.y, at.z, 8, 1.6D, 1.6D, 1.6D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_PURPLE.get(), at.x, at.y, at.z, 16, 2.0D, 2.0D, 2.0D, 0.05D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get(), at.x, at.y, at.z, 16, 2.0D, 2.0D, 2.0D, 0.05D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_LIQUID_METAL.get(), at.x, at.y, at.z, 8, 1.5D, 1.5D, 1.5D, 0.0D);
        sendFrontParticles(level, JujutsucraftModParticleTypes.PARTICLE_BLACK_FLASH_1.get(), at.x, at.y, at.z, 6, 1.5D, 1.5D, 1.5D, 0.0D);
        sendFrontParticles(level, ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 1.0D, 1.0D, 1.0D, 0.0D);
    }

    // Clears a sphere of blocks, sparing unbreakable blocks and the area around the caster's feet.
    private static void breakSphere(ServerLevel level, Vec3 center, int radius, Vec3 protect) {
        // Offsets are whole blocks from the floored centre, so radius 6 examines a 13×13×13 cube
        // and keeps offsets with squared length ≤ 36; distance to the protected point is measured
        // from each block's centre.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(center.x);
        int cy = (int) Math.floor(center.y);
        int cz = (int) Math.floor(center.z);
        double r2 = (double) radius * radius;
        double protectR2 = BALL_OWNER_PROTECT_RADIUS * BALL_OWNER_PROTECT_RADIUS;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    pos.set(cx + dx, cy + dy, cz + dz);
                    if (protect != null) {
                        double px = pos.getX() + 0.5D - protect.x;
                        double py = pos.getY() + 0.5D - protect.y;
                        double pz = pos.getZ() + 0.5D - protect.z;
                        if (px * px + py * py + pz * pz <= protectR2) {
                            continue;
                        }
                    }
                    // Unloaded positions are skipped one by one here, since offsets in the cube
                    // can fall in different chunks.
                    if (!level.hasChunkAt(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // A negative destroy speed marks an unbreakable block such as bedrock, which
                    // stays in place.
                    if (state.getDestroySpeed(level, pos) < 0.0F) {
                        continue;
                    }
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }



    /**
     * Same pattern as the barrier toggle, but the divinity effect is applied with its icon hidden.
     */
    private static void toggleDivinity(ServerPlayer player) {
        boolean on = !player.getPersistentData().getBoolean(DIVINITY_KEY);
        player.getPersistentData().putBoolean(DIVINITY_KEY, on);
        if (on) {
            player.forceAddEffect(new MobEffectInstance(ModMobEffects.CHAOS_DIVINITY.get(),
                    MobEffectInstance.INFINITE_DURATION, 0, false, false, false), null);
            player.sendSystemMessage(Component.literal("§5[混沌:神格] 神格已降临 —— 你的所有攻击无视一切效果与防反，命中即抹除目标。"));
        } else {
            player.removeEffect(ModMobEffects.CHAOS_DIVINITY.get());
            player.sendSystemMessage(Component.literal("§7[混沌:神格] 神格已收敛。"));
        }
    }

    /**
     * Returns true only when the source's causing or direct entity is a player holding the
     * divinity effect who is not the target; that player's hits run applyDivinityStrike.
     */
    public static boolean tryDivinityStrike(LivingEntity target, DamageSource source) {
        if (target == null || source == null) {
            return false;
        }
        Player divine = resolveDivinityAttacker(source);
        if (divine == null || divine == target) {
            return false;
        }
        applyDivinityStrike(target);
        return true;
    }

    /**
     * Effects and equipment are stripped, then max health base is set to half the current total
     * value but never below 1, e.g. 20 becomes 10 and 1.5 becomes 1, and finally the target goes
     * through deepKill.
     */
    public static void applyDivinityStrike(LivingEntity target) {
        if (target == null || target.level().isClientSide()) {
            return;
        }
        clearAllEffects(target);
        clearEquipment(target);
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(Math.max(1.0D, maxHealth.getValue() / 2.0D));
        }
        deepKill(target);
    }



    /**
     * Pausing starts when no stasis is active or the caster is in a different level than the
     * frozen one; in the latter case the old level is released first. A second use in the frozen
     * level resumes time and clears NoAi on mobs in all levels. The new state is sent to clients
     * in the caster's dimension.
     */
    private static void toggleStasis(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        boolean pausing = !stasisActive || level != stasisLevel;
        if (pausing) {
            if (stasisActive && stasisLevel != null && stasisLevel != level) {
                stopTimeStop(stasisLevel);
            }
            stasisDayTime = level.getDayTime();
            stasisActive = true;
            stasisLevel = level;
            player.sendSystemMessage(Component.literal("§b[混沌:停滞] 世界流速已归零(时停)，所有生物/方块/流体的 tick 一并静止。(再次使用解除)"));
        } else {
            stasisActive = false;
            stasisLevel = null;
            releaseAllAi(player.server);
            player.sendSystemMessage(Component.literal("§7[混沌:停滞] 世界时刻恢复流动。"));
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(level::dimension), new ChaosStasisStatePacket(stasisActive));
    }

    /**
     * Clears the shared stasis state, releases mob AI across the server and tells clients in that
     * level's dimension that stasis has ended.
     */
    private static void stopTimeStop(ServerLevel level) {
        if (level == null) {
            return;
        }
        stasisActive = false;
        stasisLevel = null;
        releaseAllAi(level.getServer());
        NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(level::dimension),
                new ChaosStasisStatePacket(false));
    }

    /**
     * Clears NoAi on every Mob in every level.
     */
    private static void releaseAllAi(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Mob mob) {
                    mob.setNoAi(false);
                }
            }
        }
    }



    /**
     * Entry point with no kill credit.
     */
    public static void deepKill(LivingEntity target) {
        deepKill(target, null);
    }

    /**
     * Barrier-protected players are skipped. The bypass flag is written both before and after
     * breakAllDefenses, so it is set afterwards whatever that call does to the tag.
     */
    private static void deepKill(LivingEntity target, ServerPlayer credit) {
        if (target == null || target.level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(target)) {
            return;
        }
        if (credit != null) {
            target.setLastHurtByPlayer(credit);
        }
        target.getPersistentData().putBoolean("rjjk_void_slash_bypass", true);
        VoidDimensionalSlashHandler.breakAllDefenses(target);
        target.getPersistentData().putBoolean("rjjk_void_slash_bypass", true);
        target.getPersistentData().putBoolean("Dead", true);
        target.getPersistentData().putBoolean("dead", true);
        target.setInvulnerable(false);
        target.invulnerableTime = 0;
        // die is called directly with the generic kill source instead of dealing damage, and any
        // throwable it raises is swallowed.
        DamageSource source = target.damageSources().genericKill();
        if (!target.isRemoved()) {
            try {
                target.die(source);
            } catch (Throwable ignored) {
            }
        }
        clearBossBars(target);
        // An entity that is still present and not in the dying pose is erased at once; otherwise
        // its UUID and dimension are tracked, e.g. game time 1000 gives a deadline of 1020 for the
        // server tick to check.
        if (!target.isRemoved() && target.getPose() != Pose.DYING) {
            forceErase(target);
        } else {
            SLAIN_DEADLINE.put(target.getUUID(), target.level().getGameTime() + SLAIN_GRACE_TICKS);
            SLAIN_DIM.put(target.getUUID(), target.level().dimension());
        }
    }

    /**
     * Non-players are marked erased, set to zero health and discarded with the KILLED reason; a
     * ServerPlayer only has its health set to zero.
     */
    private static void forceErase(LivingEntity target) {
        if (target == null || target.level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(target)) {
            return;
        }
        clearBossBars(target);
        if (!(target instanceof ServerPlayer)) {
            VoidDimensionalSlashHandler.markErased(target);
        }
        target.getPersistentData().putBoolean("rjjk_void_slash_bypass", true);
        VoidDimensionalSlashHandler.breakAllDefenses(target);
        target.setHealth(0.0F);
        if (!target.isRemoved() && !(target instanceof ServerPlayer)) {
            target.setRemoved(Entity.RemovalReason.KILLED);
            target.discard();
        }
    }

    /**
     * Known boss types have their tracked bars forgotten by their handlers. Then reflection walks
     * the declared fields of the entity's class and each superclass up to Object, and every field
     * whose value is a ServerBossEvent has all of its players removed; failures on any field are
     * ignored.
     */
    public static void clearBossBars(LivingEntity target) {
        if (target == null || target.level().isClientSide()) {
            return;
        }
        try {
            if (target instanceof SukunaGojoEntity) {
                SukunaGojoHandler.forgetBossBar(target.getUUID());
            }
        } catch (Throwable ignored) {
        }
        try {
            if (target instanceof SukunaYutaUnstableEntity) {
                SukunaYutaBossHandler.forgetBossBar(target.getUUID());
            }
        } catch (Throwable ignored) {
        }
        // Hide any boss bar held in a field anywhere in the entity's class hierarchy.
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            for (Field field : c.getDeclaredFields()) {
                if (ServerBossEvent.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(target);
                        if (value instanceof ServerBossEvent ev) {
                            ev.removeAllPlayers();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            c = c.getSuperclass();
        }
    }

    private static void clearAllEffects(LivingEntity target) {
        // The effect list is copied first, because removing effects while iterating the live
        // collection would throw.
        for (MobEffectInstance ei : new ArrayList<>(target.getActiveEffects())) {
            target.removeEffect(ei.getEffect());
        }
    }

    private static void clearEquipment(LivingEntity target) {
        // Covers every equipment slot, hands and armor alike.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            target.setItemSlot(slot, ItemStack.EMPTY);
        }
    }



    /**
     * Picks the living entity nearest along the look ray within 64 blocks, or up to the first
     * block hit if that is closer. A candidate counts when its eye lies ahead of the ray, within
     * the current best distance, no more than 2 blocks from the ray, and in line of sight. E.g.
     * after one at 10 blocks ahead and 1.5 off-axis is picked, one at 12 blocks is skipped.
     */
    private static LivingEntity findTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(TARGET_RANGE));

        BlockHitResult blockHit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double maxDist = TARGET_RANGE;
        if (blockHit.getType() != HitResult.Type.MISS) {
            maxDist = eye.distanceTo(blockHit.getLocation());
        }

        LivingEntity best = null;
        double bestDist = maxDist;
        AABB box = player.getBoundingBox().expandTowards(look.scale(TARGET_RANGE)).inflate(2.0D);
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, box,
                candidate -> candidate != player && candidate.isAlive())) {
            Vec3 to = candidate.getEyePosition().subtract(eye);
            double proj = to.dot(look);
            if (proj < 0 || proj > bestDist) {
                continue;
            }
            double perp = to.subtract(look.scale(proj)).length();
            if (perp <= 2.0D && player.hasLineOfSight(candidate)) {
                best = candidate;
                bestDist = proj;
            }
        }
        return best;
    }



    /**
     * Runs at the end of each server player tick, and only for active players. A player who no
     * longer has the technique loses the stone flag, the toggles, all three effects, the armor
     * boost and any running stasis; otherwise armor, flight, the second bar and the toggled
     * effects are re-applied every tick.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }
        if (!isActive(player)) {
            return;
        }
        if (!WorldTuningHandler.hasMaruruTechnique(player)) {
            player.getPersistentData().remove(ACTIVE_KEY);
            player.getPersistentData().putBoolean(BARRIER_KEY, false);
            player.getPersistentData().putBoolean(DIVINITY_KEY, false);
            player.removeEffect(ModMobEffects.WORLD_BARRIER.get());
            player.removeEffect(ModMobEffects.CHAOS_SECOND_BAR.get());
            player.removeEffect(ModMobEffects.CHAOS_DIVINITY.get());
            clearArmorInfinity(player);
            // Losing the technique also ends stasis, falling back to the player's own level when
            // no frozen level is recorded.
            if (stasisActive) {
                stasisActive = false;
                ServerLevel pausedLevel = stasisLevel != null ? stasisLevel : (ServerLevel) player.level();
                stopTimeStop(pausedLevel);
                stasisLevel = null;
                releaseAllAi(player.server);
                NetworkHandler.CHANNEL.send(PacketDistributor.DIMENSION.with(pausedLevel::dimension),
                        new ChaosStasisStatePacket(false));
            }
            return;
        }

        applyArmorInfinity(player);
        grantFlight(player);

        // The second bar is released once health reaches half of max, e.g. 10 of 20.
        if (player.getPersistentData().getBoolean(SECOND_ENGAGED_KEY)
                && player.getHealth() >= player.getMaxHealth() * 0.5F) {
            player.getPersistentData().putBoolean(SECOND_ENGAGED_KEY, false);
        }

        syncSecondBar(player);

        // The effect is re-added only when missing, so an existing instance is not replaced every
        // tick.
        if (isBarrierOn(player)) {
            if (player.getEffect(ModMobEffects.WORLD_BARRIER.get()) == null) {
                player.forceAddEffect(new MobEffectInstance(ModMobEffects.WORLD_BARRIER.get(),
                        MobEffectInstance.INFINITE_DURATION, 0, false, false, true), null);
            }
            applyBarrierMobility(player);
        }

        if (player.getPersistentData().getBoolean(DIVINITY_KEY)
                && player.getEffect(ModMobEffects.CHAOS_DIVINITY.get()) == null) {
            player.forceAddEffect(new MobEffectInstance(ModMobEffects.CHAOS_DIVINITY.get(),
                    MobEffectInstance.INFINITE_DURATION, 0, false, false, false), null);
        }
    }

    /**
     * With no strafe or forward input and no elytra flight, horizontal velocity is zeroed;
     * vertical velocity is kept when flying and capped at 0 otherwise. hurtMarked makes the server
     * send the new velocity to the client. Void particles are drawn every tick either way.
     */
    private static void applyBarrierMobility(ServerPlayer player) {
        Vec3 v = player.getDeltaMovement();
        boolean noInput = player.xxa == 0.0F && player.zza == 0.0F && !player.isFallFlying();
        if (noInput) {
            double vy = player.getAbilities().flying ? v.y : Math.min(v.y, 0.0D);
            if (v.x != 0.0D || v.z != 0.0D || v.y != vy) {
                player.setDeltaMovement(0.0D, vy, 0.0D);
                player.hurtMarked = true;
            }
        }
        if (player.level() instanceof ServerLevel level) {
            spawnBarrierVoid(level, player);
        }
    }

    /**
     * Draws six pairs of particles rising from the feet to just above the head, each pair on
     * opposite sides of a circle. The phase wraps every 40 ticks, e.g. tick 10 gives π/2. With
     * width 0.6 the radius is max(0.45, 0.3 + 0.15) = 0.45; with height 1.8 the column is 1.9.
     */
    private static void spawnBarrierVoid(ServerLevel level, Player player) {
        double radius = Math.max(0.45D, player.getBbWidth() * 0.5D + 0.15D);
        double height = Math.max(0.8D, player.getBbHeight() + 0.1D);
        double baseY = player.getY();
        int steps = 6;
        double phase = (player.tickCount % 40) / 40.0D * Math.PI * 2.0D;
        for (int i = 0; i < steps; i++) {
            double y = baseY + height * ((double) i / steps);
            double ang = phase + i * (Math.PI * 2.0D / steps) * 1.5D;
            double x1 = player.getX() + Math.cos(ang) * radius;
            double z1 = player.getZ() + Math.sin(ang) * radius;
            level.sendParticles((ParticleOptions) ModParticles.WORLD_BARRIER_VOID.get(), x1, y, z1, 1, 0, 0, 0, 0);
            double x2 = player.getX() + Math.cos(ang + Math.PI) * radius;
            double z2 = player.getZ() + Math.sin(ang + Math.PI) * radius;
            level.sendParticles((ParticleOptions) ModParticles.WORLD_BARRIER_WHITE.get(), x2, y, z2, 1, 0, 0, 0, 0);
        }
    }

    private static void grantFlight(Player player) {
        Abilities abilities = player.getAbilities();
        // Abilities are sent to the client only when mayfly actually changes, not on every tick.
        if (!abilities.mayfly) {
            abilities.mayfly = true;
            player.onUpdateAbilities();
        }
    }

    /**
     * Makes the second-bar effect match the engaged flag: added when the flag is set and the
     * effect is missing, removed in the opposite case.
     */
    private static void syncSecondBar(Player player) {
        boolean engaged = player.getPersistentData().getBoolean(SECOND_ENGAGED_KEY);
        boolean has = player.getEffect(ModMobEffects.CHAOS_SECOND_BAR.get()) != null;
        if (engaged && !has) {
            player.forceAddEffect(new MobEffectInstance(ModMobEffects.CHAOS_SECOND_BAR.get(),
                    MobEffectInstance.INFINITE_DURATION, 0, false, false, false), null);
        } else if (!engaged && has) {
            player.removeEffect(ModMobEffects.CHAOS_SECOND_BAR.get());
        }
    }

    private static void applyArmorInfinity(Player player) {
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // Compares the total value with modifiers but raises only the base, and does so only while
        // the total is below 1e9.
        if (armor != null && armor.getValue() < ARMOR_INFINITY) {
            armor.setBaseValue(ARMOR_INFINITY);
        }
    }

    private static void clearArmorInfinity(ServerPlayer player) {
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        // Resets only a base still at or above 1e9, setting it to 0 rather than restoring any
        // earlier value.
        if (armor != null && armor.getBaseValue() >= ARMOR_INFINITY) {
            armor.setBaseValue(0.0D);
        }
    }

    /**
     * Cancels attacks on barrier holders before other listeners run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttackHighest(LivingAttackEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs last and also sees cancelled events, so a barrier holder's attack stays cancelled even
     * if another listener un-cancels it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only a ServerPlayer with the barrier flag counts, so on the client and for non-players this
     * is always false.
     */
    public static boolean isBarrierProtected(LivingEntity entity) {
        return entity instanceof ServerPlayer player && isBarrierOn(player);
    }

    /**
     * True only for a drop in health on a protected entity; equal or higher values pass.
     */
    public static boolean blocksHealthLoss(LivingEntity entity, float newHealth) {
        return entity != null && newHealth < entity.getHealth() && isBarrierProtected(entity);
    }

    /**
     * The causing entity is checked first; the direct entity is checked only when it differs, so a
     * projectile's shooter and a player hitting directly both qualify.
     */
    private static Player resolveDivinityAttacker(DamageSource source) {
        Entity attacker = source.getEntity();
        if (attacker instanceof Player p && p.hasEffect(ModMobEffects.CHAOS_DIVINITY.get())) {
            return p;
        }
        Entity direct = source.getDirectEntity();
        if (direct != attacker && direct instanceof Player dp
                && dp.hasEffect(ModMobEffects.CHAOS_DIVINITY.get())) {
            return dp;
        }
        return null;
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Tests Player rather than ServerPlayer, so this applies on whichever side the event
        // fires.
        if (event.getEntity() instanceof Player player && isBarrierOn(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * The divinity strike runs before the barrier check, so a divine attacker's hit on any target
     * triggers it. After that, barrier holders are cancelled, and active players either stay on
     * the second bar or hand over to it on a lethal hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurtHighest(LivingHurtEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        tryDivinityStrike(victim, event.getSource());
        if (isBarrierProtected(victim)) {
            event.setCanceled(true);
            return;
        }
        if (!(victim instanceof ServerPlayer player) || !isActive(player)) {
            return;
        }
        if (player.getPersistentData().getBoolean(SECOND_ENGAGED_KEY)) {
            event.setCanceled(true);
            return;
        }
        // A lethal hit leaves the first bar just above zero and hands over to the second bar.
        if (event.getAmount() >= player.getHealth()) {
            // E.g. 6 health against a 10-damage hit gives 5.5, leaving the player at 0.5 with the
            // second bar engaged.
            event.setAmount(Math.max(0.0F, player.getHealth() - 0.5F));
            player.getPersistentData().putBoolean(SECOND_ENGAGED_KEY, true);
            player.sendSystemMessage(Component.literal(
                    "§6[第二血条] 第一血条已归零，金色 ∞ 血条开始接管。"));
        }
    }

    /**
     * While the second bar is engaged, any damage that gets past the hurt stage is cancelled here
     * too.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (isBarrierProtected(victim)) {
            event.setCanceled(true);
            return;
        }
        if (!(victim instanceof ServerPlayer player) || !isActive(player)) {
            return;
        }
        if (player.getPersistentData().getBoolean(SECOND_ENGAGED_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * Late re-assertion of the barrier cancel for hurt events, including cancelled ones.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingHurtLowest(LivingHurtEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Same late re-assertion for damage events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDamageLowest(LivingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        if (isBarrierProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * A barrier holder is restored to full health; an active player without the barrier cancels
     * death, engages the second bar and is left at 1 health. deathTime is reset so no death
     * animation continues.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeathHighest(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (isBarrierProtected(victim)) {
            event.setCanceled(true);
            victim.setHealth(victim.getMaxHealth());
            victim.deathTime = 0;
            return;
        }
        if (!(victim instanceof ServerPlayer player) || !isActive(player)) {
            return;
        }
        event.setCanceled(true);
        player.getPersistentData().putBoolean(SECOND_ENGAGED_KEY, true);
        player.setHealth(1.0F);
        player.deathTime = 0;
    }

    /**
     * Late pass that restores barrier holders even if an earlier listener let the death proceed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeathLowest(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (isBarrierProtected(victim)) {
            event.setCanceled(true);
            victim.setHealth(victim.getMaxHealth());
            victim.deathTime = 0;
        }
    }

    /**
     * A non-player always has chaos effects denied; the barrier and divinity effects are also
     * swapped for Regeneration, while the second-bar effect is just denied. For barrier holders
     * only harmful effects are denied.
     */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) {
            return;
        }
        // Non-players never keep chaos buffs; some of them are swapped for plain regeneration.
        // (Player, not ServerPlayer: the client's players get the effect from the server too.)
        if (isChaosBuff(instance.getEffect()) && !(entity instanceof Player)) {
            event.setResult(Event.Result.DENY);
            if (isNpcChaosRegenBuff(instance.getEffect())) {
                applyNpcChaosRegen(entity);
            }
            return;
        }
        if (!isBarrierProtected(entity)) {
            return;
        }
        // Beneficial and neutral effects still apply to barrier holders.
        if (instance.getEffect().getCategory() == MobEffectCategory.HARMFUL) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEffectRemove(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player) || !isBarrierOn(player)) {
            return;
        }
        MobEffect effect = event.getEffect();
        if (effect == ModMobEffects.WORLD_BARRIER.get()) {
            event.setCanceled(true);
        }
    }

    /**
     * At the end of each server tick: advances balls, strips chaos effects from non-active
     * entities, erases tracked dying entities whose grace period has passed, and re-freezes the
     * stasis level.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Entities are copied into a list first, since advancing a ball can discard entities
            // while the level's collection is being walked.
            List<Entity> entities = new ArrayList<>();
            level.getAllEntities().forEach(entities::add);
            for (Entity e : entities) {
                if (e.getPersistentData().getBoolean(BALL_KEY) && e.isAlive()) {
                    advanceBall(level, e);
                }
            }
            for (Entity e : entities) {
                if (!(e instanceof LivingEntity le)) {
                    continue;
                }
                // Active players are skipped; everyone else with a chaos effect has a lone
                // second-bar effect removed, or is given the Regeneration swap when it has the
                // barrier or divinity effect.
                if (e instanceof ServerPlayer sp && isActive(sp)) {
                    continue;
                }
                if (!hasAnyChaosBuff(le)) {
                    continue;
                }
                if (!le.hasEffect(ModMobEffects.WORLD_BARRIER.get()) && !le.hasEffect(ModMobEffects.CHAOS_DIVINITY.get())) {
                    le.removeEffect(ModMobEffects.CHAOS_SECOND_BAR.get());
                    continue;
                }
                applyNpcChaosRegen(le);
            }
        }
        // Entries whose entity can no longer be found, or is already removed, are dropped. Entries
        // at or past their deadline are erased and dropped. Anything else waits for a later tick.
        if (!SLAIN_DEADLINE.isEmpty()) {
            long now = event.getServer().overworld().getGameTime();
            var it = SLAIN_DEADLINE.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                ServerLevel lvl = event.getServer().getLevel(SLAIN_DIM.get(entry.getKey()));
                Entity ent = lvl == null ? null : lvl.getEntity(entry.getKey());
                if (ent == null || ent.isRemoved()) {
                    it.remove();
                    SLAIN_DIM.remove(entry.getKey());
                    continue;
                }
                if (now >= entry.getValue() && ent instanceof LivingEntity le) {
                    forceErase(le);
                    it.remove();
                    SLAIN_DIM.remove(entry.getKey());
                }
            }
        }
        // The volatile level is read once into a local so the null check and the use see the same
        // value.
        ServerLevel frozen = stasisLevel;
        if (stasisActive && frozen != null) {
            // Writing the captured time back each tick keeps the day clock still; every Mob in the
            // frozen level is set to NoAi, its path is stopped and its target cleared, tick after
            // tick.
            frozen.setDayTime(stasisDayTime);
            for (Entity e : frozen.getAllEntities()) {
                if (e instanceof Mob mob) {
                    mob.setNoAi(true);
                    mob.getNavigation().stop();
                    mob.setTarget(null);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // A joining player is told stasis is on only if they are in the frozen level.
            boolean paused = stasisActive && stasisLevel != null && sp.serverLevel() == stasisLevel;
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new ChaosStasisStatePacket(paused));
        }
    }

    /**
     * Only on a death respawn are the stone, barrier, palette, second-bar and divinity values
     * copied, and each one only if the old player had it.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) {
            return;
        }
        Player newPlayer = event.getEntity();
        Player old = event.getOriginal();
        CompoundTag src = old.getPersistentData();
        CompoundTag dst = newPlayer.getPersistentData();
        if (src.contains(ACTIVE_KEY)) {
            dst.putBoolean(ACTIVE_KEY, src.getBoolean(ACTIVE_KEY));
        }
        if (src.contains(BARRIER_KEY)) {
            dst.putBoolean(BARRIER_KEY, src.getBoolean(BARRIER_KEY));
        }
        if (src.contains(PALETTE_KEY)) {
            dst.putString(PALETTE_KEY, src.getString(PALETTE_KEY));
        }
        if (src.contains(SECOND_ENGAGED_KEY)) {
            dst.putBoolean(SECOND_ENGAGED_KEY, src.getBoolean(SECOND_ENGAGED_KEY));
        }
        if (src.contains(DIVINITY_KEY)) {
            dst.putBoolean(DIVINITY_KEY, src.getBoolean(DIVINITY_KEY));
        }
    }

}
