/*
 * Drives the Sukuna–Gojo boss through Forge event handlers. A per-tick routine splits into a
 * weakened or a strengthened branch, chosen by SukunaGojoRule.isStrengthened for the boss's level.
 * Other handlers intercept damage and death, set the boss up when it joins a level, punish certain
 * commands, and run a server-tick pass for imprisoned players and boss bars. Per-entity state
 * lives in each entity's persistent NBT under rjjk_ keys, while the boss-bar map, the
 * suppressed-bar set and the singleton UUID are static and shared by every boss. Damage from the
 * boss, or from anything it owns, is recognised by climbing OWNER_UUID links in resolveGojoOwner,
 * and the hurt, attack and damage handlers all rely on that lookup.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaGojoRule;

import com.mojang.brigadier.context.CommandContextBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.entity.EntityUnlimitedVoidEntity;
import net.mcreator.jujutsucraft.entity.FlameArrowEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.entity.RedEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure;
import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Every handler is static, so the static map, set and singleton field below are shared by all
 * bosses in all levels.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaGojoHandler {
    // === 攻击属性 ===
    private static final double ATTACK_DAMAGE_MIN = 1.6976931348623157E308;
    private static final double ATTACK_DAMAGE_MAX = 1.7976931348623157E308;
    // === 生命回复 ===
    private static final float REGEN_PER_TICK = 500000.0f;
    // === 领域碾压 ===
    // 领域半径 30 格
    private static final double DOMAIN_RADIUS = 30.0;
    /**
     * Dealt by applyCollapseDomain once every 20 boss ticks, so it is per hit, not spread across
     * the second.
     */
    private static final float VOID_DAMAGE_PER_SECOND = 12000.0f;
    /**
     * releaseAttackSpeed keeps the attack-speed cut only while slowness at exactly this amplifier
     * is present.
     */
    private static final int SLOWNESS_AMPLIFIER = 90;
    private static final double ATTACK_SPEED_MULTIPLIER = 0.1; // 敌方攻速 ×10%
    /**
     * A fixed UUID lets reduceAttackSpeed test whether the cut is already there and lets
     * releaseAttackSpeed remove it.
     */
    private static final UUID ENEMY_ATTACK_SPEED_MOD =
            UUID.fromString("3d0a1f2e-4b5c-4d6e-8f7a-9b0c1d2e3f40");
    // === 跨位面追击 ===
    private static final int DIMENSION_CHASE_INTERVAL = 40;
    // === Boss 血条 ===
    public static final String BOSS_NAME = "两面宿傩·五条悟受肉体";
    // 独立血条：不并入原版 CustomBossEvent 系统
    private static final Map<UUID, ServerBossEvent> BOSS_BARS = new ConcurrentHashMap<>();
    // 被"遗忘"的 boss UUID：抑制其血条重建
    private static final Set<UUID> BOSS_BAR_SUPPRESSED = ConcurrentHashMap.newKeySet();
    private static final double BOSS_BAR_RADIUS = 256.0;
    /**
     * Multiplied by the boss's running hit count in voidSteal, so the loss grows by 2500 with each
     * hit.
     */
    private static final float VOID_STEAL_MAX_HEALTH = 2500.0f;
    /**
     * A fixed UUID lets voidSteal find the previous steal modifier and replace it rather than
     * stack a second one.
     */
    private static final UUID VOID_STEAL_MOD =
            UUID.fromString("5f1a2b3c-4d5e-4f60-8a1b-2c3d4e5f6070");
    // === 数据锁 ===
    // 血量/最大生命锁定为 2亿（一阶段）；进入二阶段解锁并设为无敌
    private static final double DATA_LOCK_MAX_HEALTH = 200_000_000.0;
    private static final String DATA_LOCK_KEY = "rjjk_gojo_data_locked";
    private static final String LOCKED_POS_KEY = "rjjk_gojo_locked_pos";
    // === 登场特效 ===
    private static final String SPAWN_EFFECT_KEY = "rjjk_gojo_spawn_effect_played";

    // === 玩家被虚空囚禁（数据反噬） ===
    private static final String VOID_PRISON_KEY = "rjjk_gojo_void_prison"; // 玩家身上的标记
    /**
     * Prison coordinates are written by onCommand and read back every server tick by
     * maintainVoidPrison.
     */
    private static final String VOID_PRISON_X = "rjjk_gojo_void_prison_x";
    private static final String VOID_PRISON_Y = "rjjk_gojo_void_prison_y";
    private static final String VOID_PRISON_Z = "rjjk_gojo_void_prison_z";
    // === 虚空夺取计数 ===
    private static final String VOID_STEAL_COUNT = "rjjk_gojo_void_steal_count";
    // === 原始雷暴 ===

    private static final int LIGHTNING_STORM_INTERVAL = 100;
    /**
     * Used as the half-size of a box around the boss, so the reach is a cube, not a sphere.
     */
    private static final double STORM_RADIUS = 60.0;
    /**
     * Held as a double counter that goes up by one on each storm call.
     */
    private static final String STORM_TICK_KEY = "rjjk_gojo_storm_tick";
    // === 领域同质化 ===

    private static final int DOMAIN_EXPANSION_AMPLIFIER = 1;
    private static final String VOID_ENTITY_SPAWNED_KEY = "rjjk_gojo_domain_void_spawned";
    // === 两阶段 ===
    // 血量降到 50% 进入二阶段：
    //   一阶段：2亿血量。
    //   二阶段：无敌，免疫全部伤害。
    private static final String PHASE_KEY = "rjjk_gojo_phase";
    private static final String PHASE2_BROADCAST = "rjjk_gojo_phase2_broadcast";
    /**
     * 二阶段最大生命取 Float 上限。
     */
    private static final double PHASE2_MAX_HEALTH = Float.MAX_VALUE;
    // === 单例 ===
    private static volatile UUID SINGLETON = null;
    // === 弱化态 ===
    private static final double WEAK_MAX_HEALTH = 3000.0;
    private static final double WEAK_ARMOR = 50.0;
    // 挂在受害者身上的原伤害标记
    private static final String WEAK_ORIG_DMG_KEY = "rjjk_gojo_weak_orig";
    private static final double WEAK_DOMAIN_DETECT_RADIUS = 24.0;
    private static final String WEAK_THRESHOLD_90 = "rjjk_gojo_weak_hp90_open";
    private static final String WEAK_THRESHOLD_80 = "rjjk_gojo_weak_hp80_red";
    private static final String WEAK_THRESHOLD_70 = "rjjk_gojo_weak_hp70_purple";
    private static final String WEAK_THRESHOLD_40 = "rjjk_gojo_weak_hp40_purple";
    private static final String WEAK_THRESHOLD_20 = "rjjk_gojo_weak_hp20_unlimited";
    private static final String HP55_DOMAIN_KEY = "rjjk_gojo_hp55_domain";

    /**
     * Server-wide upkeep that does not depend on any boss tick, so prison upkeep, attack-speed
     * release and the bar sweep still run when no boss is loaded.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            maintainVoidPrison(player);
            releaseAttackSpeed(player);
        }
        // 兜底：清扫已不存活 boss 的血条
        sweepBossBars(event.getServer());
    }

    // ==================== 事件 ====================
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof SukunaGojoEntity entity)) return;
        if (entity.m_9236_().f_46443_) return;
        // The state is decided per level by SukunaGojoRule, not per entity, so every boss in one
        // level takes the same branch.
        boolean strengthened = SukunaGojoRule.isStrengthened(entity.m_9236_());

        // ===== 无论强化与否都要执行的"单位级"逻辑 =====
        entity.m_21195_(JujutsucraftModMobEffects.STUN.get());
        entity.m_21195_(MobEffects.f_19613_);
        // Must run before isInUnlimitedVoid is checked further down: it strips slowness at
        // amplifier 100 or more, so by then only an amplifier of exactly 99 still counts as the
        // unlimited void.
        tickImmobilizeCounter(entity);
        entity.m_21530_();
        clampMeltdownDuration(entity); // 无论强化与否：只要在熔断，时长不得小于0或者大于100
        // 移除领域增幅
        if (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()))
            entity.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
        // Runs in both states before the branch, so the one-time refill at 5% health can fire for
        // a weakened boss as well.
        bodySwapAtLowHp(entity);
        // The weakened branch returns here; nothing below, including the boss bar, the data lock
        // and regeneration, runs for it.
        if (!strengthened) {
            tickWeakState(entity);
            return;
        }

        // ===== 以下为强化态专属逻辑 =====
        tickBossBar(entity);
        // enterPhase2 calls lockData itself, and the lockData call a few lines down then finds the
        // phase already set and keeps the phase-2 ceiling.
        maybeEnterPhase2(entity);
        useDomainAtHp55(entity);
        tickDimensionalSlash(entity);
        lockData(entity);

        // Regeneration is measured against the maximum that lockData just fixed; at 500,000 per
        // tick, a phase-1 boss at the 100,000,000 floor needs 200 ticks to refill.
        if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(REGEN_PER_TICK);

        // Phase 2 raises one maintained effect's amplifier from 3 to 99; the other maintained
        // effects keep fixed amplifiers.
        boolean phase2 = entity.getPersistentData().m_128451_(PHASE_KEY) >= 1;
        ensureEffect(entity, MobEffects.f_19606_, phase2 ? 99 : 3);
        ensureEffect(entity, MobEffects.f_19598_, 99);
        ensureEffect(entity, MobEffects.f_19596_, 14);
        tickBlueFist(entity);
        // Distortion is maintained only while no meltdown is active, so a meltdown applied
        // elsewhere is not overwritten each tick.
        if (!DimensionalDistortionHandler.hasMeltdown(entity))
            ensureEffect(entity, ModMobEffects.DIMENSIONAL_DISTORTION.get(), 0);
        chaseAcrossDimension(entity);
        applyCollapseDomain(entity);
        dualDomain(entity);
        // Both lightning routines pause while the boss counts as inside the unlimited void, and
        // the storm's own counter does not advance during the pause.
        if (!isInUnlimitedVoid(entity)) summonPrimalLightningStorm(entity);
        syncAttackEntitiesHealth(entity);
        forceFullCharge(entity);
        if (!isInUnlimitedVoid(entity)) summonPurpleLightning(entity);
    }

    /**
     * 有存活目标时按冷却释放虚空次元斩。
     *
     * @param entity 释放斩击的宿傩
     */
    private static void tickDimensionalSlash(SukunaGojoEntity entity) {
        LivingEntity target = entity.m_5448_();
        if (target == null || !target.m_6084_())
            return;
        // The cooldown counts down only on ticks with a living target, so 300 means 300 targeted
        // ticks, not wall time; at zero the slash is cast and the counter reset to 300.
        int cd = entity.getPersistentData().m_128451_(DIM_SLASH_CD_KEY);
        if (cd > 0) {
            entity.getPersistentData().m_128405_(DIM_SLASH_CD_KEY, cd - 1);
            return;
        }
        VoidDimensionalSlashHandler.castFrom(entity);
        entity.getPersistentData().m_128405_(DIM_SLASH_CD_KEY, DIM_SLASH_COOLDOWN);
    }

    /**
     * 被强制定身（高等级缓慢或无 AI）时立即解除，并在冷却允许时释放全方位斩击。
     */
    private static void tickImmobilizeCounter(SukunaGojoEntity entity) {
        CompoundTag data = entity.getPersistentData();
        int cd = data.m_128451_(OMNI_SLASH_CD_KEY);
        if (cd > 0)
            data.m_128405_(OMNI_SLASH_CD_KEY, cd - 1);
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        // Only slowness at amplifier 100 or above counts as forced; the collapse domain's 90 does
        // not.
        boolean forcedSlow = slow != null && slow.m_19564_() >= 100;
        boolean noAi = entity.m_21525_();
        if (!forcedSlow && !noAi) return;
        // Freeing happens on every immobilised tick, even while the counter slash is still cooling
        // down.
        if (forcedSlow) entity.m_21195_(MobEffects.f_19597_);
        if (noAi) entity.m_21557_(false);
        // cd is the value read before this tick's decrement, so a stored 1 or 0 lets the slash
        // fire. Example: a cast stores 100, and the next counter slash can come no sooner than 99
        // ticks later, when the stored value has fallen to 1.
        if (cd > 1) return;
        data.m_128405_(OMNI_SLASH_CD_KEY, OMNI_SLASH_COOLDOWN);
        VoidDimensionalSlashHandler.castOmnidirectional(entity);
    }

    // ==================== 实体出生 ====================

    /**
     * 放大宿傩（或带 rjjk_bipolar_powered 标记的玩家）释放的技能实体：按类型倍乘体积与射程。
     * - ProjectileSlashEntity：体积乘 8，射程乘 4
     * - FlameArrowEntity：体积乘 3，射程乘 1.5
     * - BlueEntity：体积乘 2.2，射程乘 2.0
     * - RedEntity：体积乘 3，射程乘 1.5
     * - PurpleEntity：体积乘 1.5，射程乘 1.5
     * 强化态宿傩只放大斩击。
     */
    private static void scaleReleasedSkillEntity(Entity e) {
        if (e == null || e.m_9236_().f_46443_) return;
        // Only living skill entities are handled, because size is scaled through an attribute.
        if (!(e instanceof LivingEntity le)) return;

        // Example for a slash: the size attribute base is multiplied by 8, while an x_power of 1.5
        // becomes 6.0 and the current velocity is multiplied by 4.
        double sizeMult;
        double rangeMult;
        if (e instanceof ProjectileSlashEntity) {
            sizeMult = 8.0;
            rangeMult = 4.0;
        } else if (e instanceof FlameArrowEntity) {
            sizeMult = 3.0;
            rangeMult = 1.5;
        } else if (e instanceof BlueEntity) {
            sizeMult = 2.2;
            rangeMult = 2.0;
        } else if (e instanceof RedEntity) {
            sizeMult = 3.0;
            rangeMult = 1.5;
        } else if (e instanceof PurpleEntity) {
            sizeMult = 1.5;
            rangeMult = 1.5;
        } else return;

        CompoundTag data = e.getPersistentData();
        String ownerUuid = data.m_128461_("OWNER_UUID");
        // Entities without an owner tag are left as they are.
        if (ownerUuid.isEmpty()) return;
        Entity owner = GetEntityFromUUIDProcedure.execute(e.m_9236_(), ownerUuid);
        boolean isSlash = e instanceof ProjectileSlashEntity;

        // A strengthened boss scales only slashes, a weakened boss scales every listed type, and a
        // player needs the rjjk_bipolar_powered flag; any other owner, or one that cannot be
        // found, stops here.
        if (owner instanceof SukunaGojoEntity gojo) {
            if (SukunaGojoRule.isStrengthened(gojo.m_9236_()) && !isSlash) return;
        } else if (owner instanceof Player player) {
            if (!player.getPersistentData().m_128471_("rjjk_bipolar_powered")) return;
        } else return;

        // 1) 实体尺寸：SIZE 属性乘
        AttributeInstance sizeAttr = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr != null) sizeAttr.m_22100_(sizeAttr.m_22115_() * sizeMult);

        // 2) size 数据按射程倍率放大
        double sizeTarget = data.m_128459_("size");
        // A zero or missing size is left alone, so entities without a size are not given one.
        if (sizeTarget > 0) data.m_128347_("size", sizeTarget * rangeMult);

        // 3) 力度同比乘
        double xp = data.m_128459_("x_power") * rangeMult;
        double yp = data.m_128459_("y_power") * rangeMult;
        double zp = data.m_128459_("z_power") * rangeMult;
        data.m_128347_("x_power", xp);
        data.m_128347_("y_power", yp);
        data.m_128347_("z_power", zp);

        // 4) 当前速度同比放大
        le.m_20256_(le.m_20184_().m_82490_(rangeMult));
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Scaling runs first for every joining entity, before the boss setup and the collapse
        // check, so a scaled skill entity can still be cancelled further down in this handler.
        scaleReleasedSkillEntity(event.getEntity());
        // Any boss joining gets the fused chestplate, in either state, each time it joins.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof SukunaGojoEntity boss)
            boss.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.CLOTHES_SUKUNA_FUSHIGURO_CHESTPLATE.get()));
        // Strengthened setup: singleton check, data-lock flag, a spawn position recorded only
        // once, and an entrance effect guarded by SPAWN_EFFECT_KEY so that a boss which rejoins
        // with its saved data does not replay it.
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof SukunaGojoEntity boss && SukunaGojoRule.isStrengthened(boss.m_9236_())) {
            enforceSingleton(boss);
            boss.getPersistentData().m_128379_(DATA_LOCK_KEY, true);
            lockSpawnPosition(boss);
            if (!boss.getPersistentData().m_128471_(SPAWN_EFFECT_KEY)) {
                boss.getPersistentData().m_128379_(SPAWN_EFFECT_KEY, true);
                spawnEntranceEffect(boss);
            }
        }

        // 领域崩坏：强化态宿傩 30 格内，可崩坏类型的实体禁止加入世界
        Entity e = event.getEntity();
        if (e.m_9236_().f_46443_ || e == null) return;
        // Players and bosses are never blocked from joining.
        if (e instanceof Player || e instanceof SukunaGojoEntity) return;
        if (!SukunaGojoRule.isStrengthened(e.m_9236_())) return;
        if (!isCollapseDestroyedType(e)) return;
        if (!(e.m_9236_() instanceof ServerLevel sl)) return;

        String ownerUuid = e.getPersistentData().m_128461_("OWNER_UUID");
        // 宿傩自身召出的实体不受影响
        List<SukunaGojoEntity> bosses = sl.m_6443_(SukunaGojoEntity.class, new AABB(e.m_20183_()).m_82400_(DOMAIN_RADIUS), b -> b.m_6084_());
        for (SukunaGojoEntity otherBoss : bosses) {
            // An entity owned by any boss found here is let in at once, even if another boss is
            // within range.
            if (ownerUuid.equals(otherBoss.m_20149_())) return;
            if (otherBoss.m_20280_(e) <= DOMAIN_RADIUS * DOMAIN_RADIUS) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // ==================== 伤害拦截 + 虚空秒杀 ====================
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        boolean strengthened = SukunaGojoRule.isStrengthened(event.getEntity().m_9236_());
        // Boss 自身受击
        if (event.getEntity() instanceof SukunaGojoEntity boss && event.getSource() != null) {
            if (strengthened) {
                if (boss.getPersistentData().m_128451_(PHASE_KEY) >= 1) {
                    // 二阶段：完全无敌，免疫伤害
                    applyVictimImmunity(event);
                } else {
                    // 一阶段保命
                    float max = boss.m_21233_();
                    // Example: maximum 200,000,000, health 120,000,000, hit 30,000,000. The
                    // result, 90,000,000, is at or under the 100,000,000 threshold, so health is
                    // set to 100,000,000, the hit is cancelled and phase 2 begins; smaller hits
                    // pass through unchanged.
                    float threshold = max * 0.5f;
                    if (boss.m_21223_() - event.getAmount() <= threshold) {
                        boss.m_21153_(threshold);
                        event.setCanceled(true);
                        enterPhase2(boss);
                    }
                }
            } else {
                // 弱化态：免疫自己的苍/赫/茈伤害，并尝试锁血
                if (isOwnPurpleDamage(boss, event.getSource())) {
                    event.setCanceled(true);
                    return;
                }
                if (tryLockBlood(boss, event)) return;
            }
        }

        // Runs for every victim, the boss included, whenever the source traces back to a boss.
        SukunaGojoEntity attackerBoss = resolveGojoOwner(event.getSource());
        if (attackerBoss != null) {
            LivingEntity lv = event.getEntity();
            // 清除受害者的防御类效果
            lv.m_21195_(MobEffects.f_19606_);
            lv.m_21195_(MobEffects.f_19607_);
            lv.m_21195_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
            lv.m_21195_(JujutsucraftModMobEffects.GUARD.get());
            // The guard NBT flag is cleared along with the defensive effects.
            lv.getPersistentData().m_128379_("guard", false);
            if (strengthened) {
                // 强化态：清除数据 + 削减最大生命 + 极大伤害
                codeDelete(lv);
                voidSteal(event.getEntity(), attackerBoss);
                // The roll spans about 1.6977E308 to 1.7977E308, far above Float.MAX_VALUE (about
                // 3.4E38), so the check below always yields Float.MAX_VALUE; the same check also
                // covers NaN and infinity.
                double roll = ATTACK_DAMAGE_MIN + 9.999999999999996E306 * event.getEntity().m_9236_().f_46441_.m_188500_();
                // 防溢出兜底到 Float.MAX_VALUE
                float dmg = (Double.isInfinite(roll) || Double.isNaN(roll) || roll >= Float.MAX_VALUE)
                        ? Float.MAX_VALUE : (float) roll;
                event.setAmount(dmg);
            } else {
                // 弱化态：记录原始伤害，供 LivingDamageEvent 还原
                if (event.getAmount() > 0)
                    lv.getPersistentData().m_128350_(WEAK_ORIG_DMG_KEY, event.getAmount());
            }
        }
    }

    // ==================== 攻击放行 ====================
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttackLowest(LivingAttackEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // LOWEST priority runs this after other listeners, so it can undo their cancellation of
        // attacks that trace back to a boss.
        if (resolveGojoOwner(event.getSource()) == null) return;

        // Targets with dimensional distortion or world barrier keep whatever cancellation the
        // earlier listeners chose.
        if (event.getEntity().m_21023_(ModMobEffects.DIMENSIONAL_DISTORTION.get())) return;
        if (event.getEntity().m_21023_(ModMobEffects.WORLD_BARRIER.get())) return;
        // 目标没有维度扭曲/世界屏障时，宿傩来源的攻击一律不被取消
        event.setCanceled(false);
    }

    // 弱化态：还原 LivingHurtEvent 中记录的原始伤害
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamageHighest(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (resolveGojoOwner(event.getSource()) == null) return;

        if (SukunaGojoRule.isStrengthened(event.getEntity().m_9236_()))
            return;

        // Forge fires LivingHurtEvent before armour and other reductions and LivingDamageEvent
        // after them, so writing the recorded amount back here undoes those reductions for
        // weakened-boss damage; the key is then removed so a later hit without a new record is not
        // overwritten.
        float orig = event.getEntity().getPersistentData().m_128457_(WEAK_ORIG_DMG_KEY);
        if (orig <= 0) return;

        event.getEntity().getPersistentData().m_128473_(WEAK_ORIG_DMG_KEY);
        event.setAmount(orig);
    }

    /**
     * 既接 Boss 自身攻击，也接其召出的实体，上溯 OWNER_UUID。
     */
    private static SukunaGojoEntity resolveGojoOwner(DamageSource source) {
        if (source == null) return null;
        Entity cur = source.m_7639_();
        // 没有攻击者时退回直接实体
        if (cur == null) cur = source.m_7640_();
        if (cur == null) return null;
        if (cur instanceof SukunaGojoEntity direct) return direct;

        // 投射物 → 发射者
        if (cur instanceof Projectile projectile) {
            if (projectile.m_19749_() instanceof LivingEntity)
                cur = projectile.m_19749_();
        }
        // 沿 OWNER_UUID 向上最多追溯 4 层
        for (int i = 0; i < 4; i++) {
            // Each pass checks the current entity, then steps to the one named by its OWNER_UUID.
            // Example: a slash owned by a summon owned by the boss resolves on the third pass, and
            // at most four owner links are followed.
            if (cur instanceof SukunaGojoEntity gojo) return gojo;
            String ownerUuid = cur.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) return null;
            Entity owner = GetEntityFromUUIDProcedure.execute(cur.m_9236_(), ownerUuid);
            // Stops on a missing or non-living owner, or on an owner tag that points back at the
            // same entity, so such a tag cannot loop.
            if (!(owner instanceof LivingEntity) || owner == cur) return null;
            cur = owner;
        }
        return (cur instanceof SukunaGojoEntity) ? (SukunaGojoEntity) cur : null;
    }

    // ==================== 斩击冷却 / 锁血 ====================
    private static final String DIM_SLASH_CD_KEY = "rjjk_gojo_dim_slash_cd";
    private static final int DIM_SLASH_COOLDOWN = 300;
    // 被定身时的全方位斩击冷却（tickImmobilizeCounter 使用）
    private static final String OMNI_SLASH_CD_KEY = "rjjk_gojo_omni_slash_cd";
    private static final int OMNI_SLASH_COOLDOWN = 100;
    private static final String LOCKBLOOD_USED_KEY = "rjjk_gojo_lockblood_used";
    private static final String LOCKBLOOD_TIMER_KEY = "rjjk_gojo_lockblood_timer";
    private static final int LOCKBLOOD_DURATION = 20;
    private static final String BLUE_FIST_UNLOCK_KEY = "rjjk_gojo_blue_fist_unlocked";
    private static final String BODY_SWAP_DONE_KEY = "rjjk_gojo_body_swap_done";

    /**
     * 直接伤害来自宿傩自己放出的苍/赫/茈时返回 true。
     */
    private static boolean isOwnPurpleDamage(SukunaGojoEntity boss, DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct == null || direct == boss) return false;
        if (!(direct instanceof PurpleEntity) && !(direct instanceof BlueEntity) && !(direct instanceof RedEntity))
            return false;
        String owner = direct.getPersistentData().m_128461_("OWNER_UUID");
        // The owner must be non-empty and equal to this boss's UUID string, so skill entities from
        // another boss or from a player still hurt it.
        return !owner.isEmpty() && owner.equals(boss.m_20149_());
    }

    private static void applyVictimImmunity(LivingHurtEvent event) {
        // Phase-2 immunity: the hurt event is cancelled, so no part of the hit applies.
        event.setCanceled(true);
    }

    /**
     * 清除受害者的全部效果、非本模组的持久数据以及最大生命修饰符，然后回满血量。
     */
    private static void codeDelete(LivingEntity victim) {
        // Effects and NBT keys are copied into new sets before removal, so the loops never change
        // the collections they walk.
        Set<MobEffect> effects = new HashSet<>(victim.m_21221_().keySet());
        for (MobEffect effect : effects)
            victim.m_21195_(effect);
        CompoundTag tag = victim.getPersistentData();
        for (String key : new HashSet<>(tag.m_128431_())) {
            // OWNER_UUID and every rjjk_ key survive, so ownership and this mod's markers stay on
            // the victim.
            if (!key.equals("OWNER_UUID") && !key.startsWith("rjjk_"))
                tag.m_128473_(key);
        }
        AttributeInstance attr = victim.m_21051_(Attributes.f_22276_);
        if (attr != null) {
            // Every maximum-health modifier goes, including an earlier void-steal one;
            // onLivingHurt calls voidSteal right after to put it back.
            for (AttributeModifier modifier : new ArrayList<>(attr.m_22122_()))
                attr.m_22120_(modifier.m_22209_());
        }
        // Health is refilled only when the maximum is positive.
        if (victim.m_21233_() > 0.0F)
            victim.m_21153_(victim.m_21233_());
    }

    // ==================== 一阶段：2亿血量 ====================
    // 血量降至一半时进入二阶段
    private static void maybeEnterPhase2(SukunaGojoEntity entity) {
        // A per-tick backup to the hurt-event threshold: reaching half health by any path, not
        // only through a hurt event, starts phase 2 while the phase is still 0.
        if (entity.getPersistentData().m_128451_(PHASE_KEY) >= 1) return;
        float max = entity.m_21233_();
        if (max > 0 && entity.m_21223_() <= max * 0.5f)
            enterPhase2(entity);
    }

    // 血量降至 5% 时回满并换上宿傩本体胸甲（仅一次）
    private static void bodySwapAtLowHp(SukunaGojoEntity entity) {
        if (entity.getPersistentData().m_128471_("rjjk_gojo_body_swap_done")) return;
        float max = entity.m_21233_();
        // Example: with the weakened maximum of 3000, the swap fires at 150 health or less,
        // refills health and sets the done flag, so it happens once per boss.
        if (max <= 0 || entity.m_21223_() > max * 0.05f) return;
        entity.getPersistentData().m_128379_("rjjk_gojo_body_swap_done", true);
        entity.m_21153_(entity.m_21233_());
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()));
    }

    private static void tickBlueFist(SukunaGojoEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Unlocking cannot be undone: once the flag is set by phase 2 or by half health, Blue Fist
        // is kept even after healing back above half, and before that any Blue Fist effect is
        // removed.
        if (!data.m_128471_(BLUE_FIST_UNLOCK_KEY)) {
            float max = entity.m_21233_();
            boolean reachedHalf = data.m_128451_(PHASE_KEY) >= 1
                    || (max > 0 && entity.m_21223_() <= max * 0.5f);
            if (reachedHalf) data.m_128379_(BLUE_FIST_UNLOCK_KEY, true);
        }
        if (data.m_128471_(BLUE_FIST_UNLOCK_KEY))
            ensureEffect(entity, ModMobEffects.BLUE_FIST.get(), 0);
        else if (entity.m_21023_(ModMobEffects.BLUE_FIST.get()))
            entity.m_21195_(ModMobEffects.BLUE_FIST.get());
    }

    // ==================== 二阶段：无敌 + Infinity 类型免疫 ====================
    private static void enterPhase2(SukunaGojoEntity entity) {
        // The phase is written before lockData runs below, so that call already applies the
        // phase-2 ceiling.
        entity.getPersistentData().m_128405_(PHASE_KEY, 1);
        if (entity.m_9236_() instanceof ServerLevel sl) {
            // This method is reached from the hurt handler, the tick check and the death handler,
            // and the PHASE2_BROADCAST flag limits the message and particle burst to one per boss.
            if (!entity.getPersistentData().m_128471_(PHASE2_BROADCAST)) {
                entity.getPersistentData().m_128379_(PHASE2_BROADCAST, true);
                sl.m_7654_().m_6846_().m_240416_(
                        Component.m_237113_("§5两面宿傩·五条悟受肉体 血量降至 50% —— 进入二阶段: 无敌, 血量 Infinity, 免疫全部攻击类型!"), false);
                burstPhase2Particles(sl, entity);
            }
            lockData(entity);
        }
    }

    private static void burstPhase2Particles(ServerLevel sl, SukunaGojoEntity boss) {

        Vector3f red = new Vector3f(1f, 0.05f, 0.05f);
        Vector3f blue = new Vector3f(0.05f, 0.1f, 1f);
        for (int i = 0; i < 150; i++) {
            double angle = sl.f_46441_.m_188500_() * Math.PI * 2;
            // The burst places 150 dust points on a ring 5 to 55 blocks from the boss and up to 20
            // blocks above its feet, each one randomly red or blue.
            double dist = 5 + sl.f_46441_.m_188500_() * 50;
            double px = boss.m_20185_() + Math.cos(angle) * dist;
            double pz = boss.m_20189_() + Math.sin(angle) * dist;
            double py = boss.m_20186_() + sl.f_46441_.m_188500_() * 20;
            sl.m_8767_(new DustParticleOptions(sl.f_46441_.m_188499_() ? red : blue, 2.0f),
                    px, py, pz, 4, 0.3, 0.3, 0.3, 0.05);
        }
    }

    // ==================== 虚空夺取 ====================
    /*
     * 每次被强化态宿傩攻击，受害者的最大生命修饰符重新按计数应用，
     * 总扣减 = 2500 × 宿傩累计命中次数。
     */
    private static void voidSteal(Entity victim, SukunaGojoEntity boss) {
        if (!(victim instanceof LivingEntity lv)) return;
        AttributeInstance attr = lv.m_21051_(Attributes.f_22276_);
        if (attr == null) return;

        // The count is kept on the boss, so it grows with every hit on any victim. Example: the
        // boss's third hit gives the current victim an addition of -7500 to maximum health,
        // replacing any earlier steal modifier on that victim.
        int count = boss.getPersistentData().m_128451_(VOID_STEAL_COUNT) + 1;
        boss.getPersistentData().m_128405_(VOID_STEAL_COUNT, count);
        // 移除旧修饰符，按叠层重新应用，总扣血 = VOID_STEAL_MAX_HEALTH × count
        if (attr.m_22111_(VOID_STEAL_MOD) != null)
            attr.m_22127_(VOID_STEAL_MOD);

        attr.m_22125_(new AttributeModifier(
                VOID_STEAL_MOD, "sukuna_gojo_void_steal",
                -VOID_STEAL_MAX_HEALTH * count, AttributeModifier.Operation.ADDITION));
    }

    // ==================== 帮手：数据锁定 ====================

    /**
     * 一阶段：最大生命基础值锁定为 2 亿，血量归零时拉回 2 亿。
     * 二阶段：最大生命基础值锁定为 Float 上限，并持续满血。
     */
    private static void lockData(SukunaGojoEntity entity) {
        boolean phase2 = entity.getPersistentData().m_128451_(PHASE_KEY) >= 1;
        double targetBase = phase2 ? PHASE2_MAX_HEALTH : DATA_LOCK_MAX_HEALTH;
        AttributeInstance attr = entity.m_21051_(Attributes.f_22276_);
        // In either phase, the base is rewritten only when it differs from the target.
        if (attr != null && attr.m_22115_() != targetBase)
            attr.m_22100_(targetBase);
        if (phase2) {
            // Phase 2 refills health to Float.MAX_VALUE on every call.
            if (entity.m_21233_() < PHASE2_MAX_HEALTH)
                entity.m_21051_(Attributes.f_22276_).m_22100_(PHASE2_MAX_HEALTH);
            entity.m_21153_(Float.MAX_VALUE);
        }
        // 一阶段：防止血量归零
        else if (entity.m_21223_() <= 0.0F)
            entity.m_21153_((float) DATA_LOCK_MAX_HEALTH);
    }

    private static boolean anySukunaGojo(ServerLevel level, Predicate<SukunaGojoEntity> pred) {
        // Walks the level's entity iterable and stops at the first boss that matches the
        // predicate; the singleton, command, sweep and alive checks all use it.
        for (Entity e : level.m_8583_())
            if (e instanceof SukunaGojoEntity b && pred.test(b)) return true;
        return false;
    }

    /**
     * 保证全服只有一只宿傩：已有其他存活者时，新生成的直接移除且不登记。
     */
    private static void enforceSingleton(SukunaGojoEntity newBoss) {
        if (newBoss.m_9236_().f_46443_) return;
        UUID myId = newBoss.m_20148_();

        // 1) 是否已有其他宿傩存活（任一维度）
        boolean otherAlive = false;
        // Scans every server level for another living boss; the UUID test also rules out a second
        // copy of this same boss.
        for (ServerLevel lvl : newBoss.m_20194_().m_129785_()) {
            if (anySukunaGojo(lvl, b -> b.m_6084_() && b != newBoss && !b.m_20148_().equals(myId))) {
                otherAlive = true;
                break;
            }
        }
        // A registered UUID blocks a newcomer only while its boss is alive somewhere. Example: if
        // registered boss A is alive, a new boss B is discarded and SINGLETON stays A; if A is
        // dead, B becomes the singleton.
        UUID registered = SINGLETON;
        boolean registeredAlive = registered != null &&
                isAliveAnywhere(newBoss.m_20194_(), registered);

        if (otherAlive || (registered != null && !registered.equals(myId) && registeredAlive)) {
            newBoss.m_146870_();
            return;
        }
        SINGLETON = myId;
    }

    private static boolean isAliveAnywhere(MinecraftServer server, UUID uuid) {
        for (ServerLevel lvl : server.m_129785_())
            if (anySukunaGojo(lvl, b -> b.m_20148_().equals(uuid) && b.m_6084_()))
                return true;
        return false;
    }

    // ==================== 强化态：位置锁定 ====================

    /**
     * 记录首次出生的方块坐标。
     */
    private static void lockSpawnPosition(SukunaGojoEntity boss) {
        // Written once, as a three-element long array of block x, y and z, so a boss that rejoins
        // keeps its first coordinates.
        if (boss.getPersistentData().m_128441_(LOCKED_POS_KEY)) return;
        boss.getPersistentData().m_128388_(LOCKED_POS_KEY, (new long[]{boss.m_146903_(), boss.m_146904_(), boss.m_146907_()}));
    }

    /**
     * 登场演出：服务端粒子爆发 + 全服广播
     */
    private static void spawnEntranceEffect(SukunaGojoEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel sl)) return;

        Vector3f red = new Vector3f(1f, 0.05f, 0.05f);
        Vector3f blue = new Vector3f(0.05f, 0.1f, 1f);

        for (int i = 0; i < 200; i++) {
            double angle = sl.f_46441_.m_188500_() * Math.PI * 2;
            // The entrance effect spreads 200 dust points up to 60 blocks out, twice the domain
            // radius, and up to 8 blocks above the boss.
            double dist = sl.f_46441_.m_188500_() * (DOMAIN_RADIUS * 2);
            double px = boss.m_20185_() + Math.cos(angle) * dist;
            double pz = boss.m_20189_() + Math.sin(angle) * dist;
            double py = boss.m_20186_() + sl.f_46441_.m_188500_() * 8.0;
            sl.m_8767_(new DustParticleOptions(sl.f_46441_.m_188499_() ? red : blue, 2.0f),
                    px, py, pz, 4, 0.3, 0.3, 0.3, 0.05);
        }
        sl.m_7654_().m_6846_().m_240416_(
                Component.m_237113_("§5两面宿傩·五条悟受肉体 降临 —— 红蓝崩坏笼罩世界!"), false);
    }

    /**
     * 被虚空囚禁的玩家：每 tick 清空背包、拉回囚禁点并持续受到伤害。
     */
    private static void maintainVoidPrison(ServerPlayer player) {
        // Only players carrying the prison flag are affected; onCommand sets it, and this class
        // never clears it.
        if (!player.getPersistentData().m_128471_(VOID_PRISON_KEY))
            return;
        // 背包不留任何物品
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            player.m_150109_().m_6836_(i, ItemStack.f_41583_);
        // 锁坐标 每 tick 拉回
        int px = player.getPersistentData().m_128451_(VOID_PRISON_X);
        int py = player.getPersistentData().m_128451_(VOID_PRISON_Y);
        int pz = player.getPersistentData().m_128451_(VOID_PRISON_Z);
        // After the move, the player takes 4 damage per tick, which comes to 80 per second.
        player.m_6021_(px, py, pz);
        // 持续伤害
        player.m_6469_(player.m_269291_().m_269341_(), 4.0f);
    }
    // ==================== 指令限制 ====================

    /**
     * 强化态下宿傩存活期间执行 /kill 或 /fill 会触发反噬：
     * 玩家被清空背包并永久囚禁于虚空，其他生物执行者直接移除；指令被取消。
     */
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // If any part of the parse data is missing, the check ends here.
        if (event.getParseResults() == null || event.getParseResults().getContext() == null) return;
        CommandContextBuilder<CommandSourceStack> ctx = event.getParseResults().getContext();
        CommandSourceStack source = ctx.getSource();
        // Commands with no executing entity are never intercepted.
        if (source.m_81373_() == null) return;
        if (!SukunaGojoRule.isStrengthened(source.m_81373_().m_9236_())) return;
        String command = event.getParseResults().getReader().getString();
        if (command == null) return;

        // Only the first space-separated token is compared, lowercased with Locale.ROOT. Example:
        // "Kill @e" gives "kill" and triggers; "execute as @s run kill @e" gives "execute" and
        // does not.
        String root = command.split(" ")[0].toLowerCase(Locale.ROOT);
        boolean backlash = root.equals("kill") || root.equals("fill");
        if (!backlash) return;

        // 反击仅在两面宿傩·五条悟受肉体 现世时生效
        Entity sender = source.m_81373_();
        boolean bossPresent = false;
        // A living boss in any level counts, not just one near the sender.
        if (sender.m_9236_() instanceof ServerLevel s) {
            for (ServerLevel lvl : s.m_7654_().m_129785_())
                if (anySukunaGojo(lvl, b -> b.m_6084_()))
                { bossPresent = true; break;}
        }
        if (!bossPresent) return;

        if (sender instanceof ServerPlayer sp) {
            // The inventory is cleared at once, and maintainVoidPrison keeps it empty on every
            // later tick.
            sp.m_150109_().m_6211_();
            sp.getPersistentData().m_128379_(VOID_PRISON_KEY, true);
            // 记录囚禁点：当前 x/z，y 固定为 8
            int x = sp.m_146903_();
            int z = sp.m_146907_();
            sp.getPersistentData().m_128405_(VOID_PRISON_X, x);
            sp.getPersistentData().m_128405_(VOID_PRISON_Y, 8);
            sp.getPersistentData().m_128405_(VOID_PRISON_Z, z);
            sp.m_6021_(x, 8, z);
            sp.m_213846_(Component.m_237113_("§c你触发了两面宿傩·五条悟受肉体的数据锁反噬 —— 永久禁锢于虚空囚笼!"));
            event.setCanceled(true);
        } else if (sender instanceof LivingEntity le) {
            le.m_146870_();
            event.setCanceled(true);
        }
    }

    // ==================== 传送 / 击退锁定 ====================

    @SubscribeEvent
    public static void onEntityTeleport(EntityTeleportEvent event) {
        // Every teleport event for a boss in a strengthened level is cancelled.
        if (event.getEntity() instanceof SukunaGojoEntity
                && SukunaGojoRule.isStrengthened(event.getEntity().m_9236_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // Knockback on a boss in a strengthened level is cancelled in the same way.
        if (event.getEntity() instanceof SukunaGojoEntity
                && SukunaGojoRule.isStrengthened(event.getEntity().m_9236_())) {
            event.setCanceled(true);
        }
    }

    // ==================== 死亡拦截 ====================

    /**
     * 强化态宿傩不会死亡：一阶段直接进入二阶段，二阶段回满血量；
     * 带有 rjjk_void_slash_bypass 标记时放行。
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Checks run in order: the bypass flag allows death first, then a weakened level allows
        // it, and only after that is death cancelled.
        if (event.getEntity() instanceof SukunaGojoEntity boss) {
            // 带放行标记时正常死亡
            if (boss.getPersistentData().m_128471_("rjjk_void_slash_bypass"))
                return;
            // 弱化态正常死亡
            if (!SukunaGojoRule.isStrengthened(boss.m_9236_())) return;
            event.setCanceled(true);
            // In phase 2 health is refilled to Float.MAX_VALUE; in phase 1 the boss moves to phase
            // 2, whose lockData call refills it.
            if (boss.getPersistentData().m_128451_(PHASE_KEY) >= 1)
                boss.m_21153_(Float.MAX_VALUE);
            else
                enterPhase2(boss);
            // The bar is removed here, but tickBossBar rebuilds it on the next tick unless the
            // UUID is suppressed.
            removeBossBar(boss);
        }
    }

    // ==================== 血量 UI ====================

    /**
     * 服务端维护血条：每 tick 刷新进度；256 格内的玩家订阅，超出范围自动退订。
     */
    private static void tickBossBar(SukunaGojoEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel sl)) return;
        // A boss that has been removed, or one whose bar is suppressed, has its bar dropped
        // instead of refreshed.
        if (boss.m_213877_() || BOSS_BAR_SUPPRESSED.contains(boss.m_20148_())) {
            removeBossBar(boss);
            return;
        }
        ServerBossEvent ev = BOSS_BARS.computeIfAbsent(boss.m_20148_(), u -> createBossEvent());
        // The ratio is health over maximum, clamped to 0..1, and a zero maximum gives 0; in phase
        // 2 both values are Float.MAX_VALUE, so the bar reads full.
        float ratio = boss.m_21233_() > 0 ? boss.m_21223_() / boss.m_21233_() : 0f;
        ev.m_142711_(Mth.m_14036_(ratio, 0f, 1f));

        for (ServerPlayer player : sl.m_6907_()) {
            // Distance is compared squared against 65,536 (256 squared), which avoids a square
            // root; only players in the boss's own level are visited.
            if (boss.m_20280_(player) <= BOSS_BAR_RADIUS * BOSS_BAR_RADIUS)
                ev.m_6543_(player);
            else ev.m_6539_(player);
        }
    }

    private static ServerBossEvent createBossEvent() {
        return new ServerBossEvent(Component.m_237113_(BOSS_NAME), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    }

    private static void removeBossBar(SukunaGojoEntity boss) {
        ServerBossEvent ev = BOSS_BARS.remove(boss.m_20148_());
        if (ev != null) ev.m_7706_();
    }

    /**
     * "遗忘"该 boss：立刻清血条并抑制后续重建。
     */
    public static void forgetBossBar(UUID uuid) {
        // Suppression lasts until the server stops, because the set is static, is not saved, and
        // nothing here removes entries.
        BOSS_BAR_SUPPRESSED.add(uuid);
        ServerBossEvent ev = BOSS_BARS.remove(uuid);
        if (ev != null) ev.m_7706_();
    }

    // 熔断（CANCEL_CURSED_TECHNIQUE）时长限制在 0~100 之间
    private static void clampMeltdownDuration(LivingEntity entity) {
        MobEffectInstance meltdown = entity.m_21124_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        // Durations outside 0..100 are replaced by exactly 100 at the same amplifier, hidden; an
        // infinite duration of -1 also falls here and becomes 100.
        if (meltdown != null && (meltdown.m_19557_() < 0 || meltdown.m_19557_() > 100)) {
            entity.m_21195_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(),
                    100, meltdown.m_19564_(), false, false), null);
        }
    }

    // 保持指定等级、无限时长的效果
    private static void ensureEffect(LivingEntity entity, MobEffect effect, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        // The effect is reapplied only when it is missing, at another amplifier, or not infinite
        // (-1), so a matching effect is left untouched each tick.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1)
            entity.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false), null);
    }

    /**
     * 目标在其他维度时，每 40 tick 跨维度传送到目标位置。
     */
    private static void chaseAcrossDimension(SukunaGojoEntity entity) {
        LivingEntity target = entity.m_5448_();
        if (target == null || !target.m_6084_()) return;
        if (target.m_9236_().m_46472_() == entity.m_9236_().m_46472_()) return;
        // The chase is paced by the boss's own tick count, one try every 40 ticks, and only when
        // target and boss are in different dimensions.
        if (entity.f_19797_ % DIMENSION_CHASE_INTERVAL != 0) return;
        if (!(target.m_9236_() instanceof ServerLevel dest)) return;
        // The rjjk_dd_allow_travel flag is present only for the length of the changeDimension
        // call, so other handlers see it during this move alone.
        entity.getPersistentData().m_128379_("rjjk_dd_allow_travel", true);
        entity.changeDimension(dest, new ITeleporter() {
            @Override
            public boolean isVanilla() {
                return false;
            }

            @Override
            public PortalInfo getPortalInfo(Entity ent, ServerLevel destWorld,
                    Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                // The boss arrives at the target's exact position with zero velocity and keeps its
                // own rotation.
                return new PortalInfo(target.m_20182_(), Vec3.f_82478_, ent.m_146908_(), ent.m_146909_());
            }

            @Override
            public Entity placeEntity(Entity ent, ServerLevel currentWorld, ServerLevel destWorld, float yaw,
                    Function<Boolean, Entity> repositionEntity) {
                return repositionEntity.apply(true);
            }
        });
        entity.getPersistentData().m_128473_("rjjk_dd_allow_travel");
    }

    /**
     * 领域崩坏：移除领域内可崩坏的实体；对领域内敌人施加禁疗、缓慢、冷却与攻速削减，
     * 并每秒造成一次虚空斩伤害。
     */
    private static void applyCollapseDomain(SukunaGojoEntity entity) {
        // The box is a cube of half-size 30 around the boss's block, so its corners reach about 52
        // blocks; unlike the join check, no sphere test follows.
        AABB box = new AABB(entity.m_20183_()).m_82400_(DOMAIN_RADIUS);
        ServerLevel sl = (ServerLevel) entity.m_9236_();
        String myUuid = entity.m_20149_();
        for (Entity e : sl.m_6249_(entity, box, other -> other != entity)) {
            // Entities owned by this boss are spared, and any other entity of the destroyable
            // kinds is discarded on every tick.
            if (myUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID")) || !isCollapseDestroyedType(e)) continue;
            e.m_146870_();
        }
        spawnCollapseParticles(sl, entity);
        // Slowness 90 and cooldown are reapplied for 40 ticks on every tick, so they run out about
        // 40 ticks after a target leaves; no-healing is infinite and added only once.
        for (LivingEntity target : sl.m_6443_(LivingEntity.class, box, t -> t.m_6084_() && t != entity)) {
            if (isFriendly(target, entity) || myUuid.equals(target.getPersistentData().m_128461_("OWNER_UUID")))
                continue;
            if (!target.m_21023_(ModMobEffects.NO_HEALING.get()))
                target.m_147215_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), -1, 0, false, false, true), entity);
            target.m_147215_(new MobEffectInstance(MobEffects.f_19597_, 40, SLOWNESS_AMPLIFIER, false, false), entity);
            reduceAttackSpeed(target);
            target.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0, false, false), entity);
            // Every 20 boss ticks, each target takes one hit of 12,000.
            if (entity.f_19797_ % 20 == 0)
                target.m_6469_(voidSlashSource(entity), VOID_DAMAGE_PER_SECOND);
        }
    }

    private static void spawnCollapseParticles(ServerLevel sl, SukunaGojoEntity entity) {
        Vector3f red = new Vector3f(1f, 0.05f, 0.05f);
        Vector3f blue = new Vector3f(0.05f, 0.1f, 1f);
        for (int i = 0; i < 40; i++) {
            double angle = sl.f_46441_.m_188500_() * Math.PI * 2;
            // First come 40 dust points 3 to 30 blocks out and up to 30.5 above; then 72 points on
            // the 30-block boundary, each angle shifted by up to 0.1 radians.
            double dist = 3.0 + sl.f_46441_.m_188500_() * 27.0;
            double px = entity.m_20185_() + Math.cos(angle) * dist;
            double pz = entity.m_20189_() + Math.sin(angle) * dist;
            double py = entity.m_20186_() + 0.5 + sl.f_46441_.m_188500_() * 30.0;
            boolean isRed = sl.f_46441_.m_188499_();
            sl.m_8767_(new DustParticleOptions(isRed ? red : blue, 1.2f), px, py, pz, 3, 0.2, 0.2, 0.2, 0.02);
        }
        // 领域边界的粒子环
        int ringSegments = 72;
        for (int s = 0; s < ringSegments; s++) {
            double angle = (double) s / ringSegments * Math.PI * 2 + sl.f_46441_.m_188500_() * 0.1;
            double px = entity.m_20185_() + Math.cos(angle) * DOMAIN_RADIUS;
            double pz = entity.m_20189_() + Math.sin(angle) * DOMAIN_RADIUS;
            double py = entity.m_20186_() + sl.f_46441_.m_188500_() * 45.0 + sl.f_46441_.m_188500_() * 8.0;
            boolean isRed = sl.f_46441_.m_188499_();
            sl.m_8767_(new DustParticleOptions(isRed ? red : blue, 1.5f), px, py, pz, 3, 0.25, 0.25, 0.25, 0.03);
        }
    }

    private static void reduceAttackSpeed(LivingEntity target) {
        AttributeInstance attr = target.m_21051_(Attributes.f_22283_);
        if (attr == null) return;
        // The modifier is added only once per target and is removed once the domain slowness wears off.
        // MULTIPLY_TOTAL with -0.9 leaves 10% of attack speed, matching ATTACK_SPEED_MULTIPLIER.
        if (attr.m_22111_(ENEMY_ATTACK_SPEED_MOD) == null)
            attr.m_22118_(new AttributeModifier(ENEMY_ATTACK_SPEED_MOD, "sukuna_gojo_attack_speed_slow", -0.9,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void releaseAttackSpeed(LivingEntity target) {
        AttributeInstance attr = target.m_21051_(Attributes.f_22283_);
        // The cut stays while slowness at exactly amplifier 90 remains; any other slowness, or
        // none, removes it.
        if (attr == null || attr.m_22111_(ENEMY_ATTACK_SPEED_MOD) == null) return;
        MobEffectInstance slow = target.m_21124_(MobEffects.f_19597_);
        if (slow == null || slow.m_19564_() != SLOWNESS_AMPLIFIER)
            attr.m_22120_(ENEMY_ATTACK_SPEED_MOD);
    }

    /**
     * 领域崩坏会摧毁的实体类型：掉落物、经验球、投射物、盔甲架、载具、装饰类实体，以及原版生物。
     */
    private static boolean isCollapseDestroyedType(Entity e) {
        if (e instanceof Player || e instanceof SukunaGojoEntity) return false;
        if (e instanceof ItemEntity || e instanceof ExperienceOrb || e instanceof Projectile || e instanceof ArmorStand)
            return true;
        if (e instanceof Boat || e instanceof AbstractMinecart) return true;
        if (e instanceof Painting || e instanceof ItemFrame || e instanceof LeashFenceKnotEntity
                || e instanceof Marker || e instanceof Display)
            return true;
        // Mobs count only when their registry namespace is minecraft, so mobs from other
        // namespaces are kept.
        if (e instanceof Mob) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (key != null && "minecraft".equals(key.m_135827_())) return true;
        }
        return false;
    }

    private static boolean isFriendly(LivingEntity target, SukunaGojoEntity entity) {
        // Any boss is friendly to any boss, and nothing else is.
        if (target == entity) return true;
        return target instanceof SukunaGojoEntity;
    }

    // 优先使用 realistic_jujutsu_kaisen:void_slash 伤害类型，缺失时退回通用伤害
    private static DamageSource voidSlashSource(LivingEntity attacker) {
        // Each call looks up realistic_jujutsu_kaisen:void_slash in the level's damage-type
        // registry; the fallback source is used only when that type is not registered.
        Registry<DamageType> registry = attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> holder = registry.m_203636_(ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("realistic_jujutsu_kaisen", "void_slash")));
        if (holder.isPresent())
            return new DamageSource(holder.get(), attacker);
        return attacker.m_269291_().m_269425_();
    }

    /**
     * 兜底：清理已不存活 boss 的血条。
     */
    private static void sweepBossBars(MinecraftServer server) {
        if (BOSS_BARS.isEmpty()) return;

        // Removing from a ConcurrentHashMap while walking its key set is allowed, since its
        // iterator is weakly consistent.
        for (UUID uuid : BOSS_BARS.keySet()) {
            boolean alive = false;

            for (ServerLevel lvl : server.m_129785_())
                if (anySukunaGojo(lvl, b -> b.m_20148_().equals(uuid) && b.m_6084_())) {
                    alive = true;
                    break;
                }
            if (!alive) {
                ServerBossEvent ev = BOSS_BARS.remove(uuid);
                if (ev != null) ev.m_7706_();
            }
        }
        // 单例兜底：登记的单例实体已不存活则释放注册，避免无法后续出生。
        if (SINGLETON != null && !isAliveAnywhere(server, SINGLETON))
            SINGLETON = null;
    }

    // ==================== 领域同质化 ====================

    /**
     * 领域展开效果等级固定为 DOMAIN_EXPANSION_AMPLIFIER，保留原时长与显示属性。
     */
    private static void ensureDomainLevel(SukunaGojoEntity entity) {
        MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Only the amplifier is corrected; the duration and the two display flags are copied from
        // the current effect.
        if (current != null && current.m_19564_() != DOMAIN_EXPANSION_AMPLIFIER)
            entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    current.m_19557_(), DOMAIN_EXPANSION_AMPLIFIER,
                    current.m_19571_(), current.m_19572_()), entity);
    }

    /**
     * 领域展开期间同时运行无量空处与伏魔御厨子：
     * 首次在领域中心生成无量空处实体，之后每 tick 执行两种领域的效果。
     */
    private static void dualDomain(SukunaGojoEntity entity) {
        // Clearing the spawned flag whenever no expansion is active makes the next expansion spawn
        // a fresh void entity.
        if (!entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            entity.getPersistentData().m_128379_(VOID_ENTITY_SPAWNED_KEY, false);
            return;
        }
        ensureDomainLevel(entity);
        if (!(entity.m_9236_() instanceof ServerLevel sl)) return;
        double dx = entity.getPersistentData().m_128459_("x_pos_doma");
        double dy = entity.getPersistentData().m_128459_("y_pos_doma");
        double dz = entity.getPersistentData().m_128459_("z_pos_doma");
        // A centre of exactly 0,0,0 is treated as not yet set, and both domains wait until it
        // changes.
        if (dx == 0 && dy == 0 && dz == 0)
            return;

        if (!entity.getPersistentData().m_128471_(VOID_ENTITY_SPAWNED_KEY)) {
            entity.getPersistentData().m_128379_(VOID_ENTITY_SPAWNED_KEY, true);
            EntityType<EntityUnlimitedVoidEntity> voidType = JujutsucraftModEntities.ENTITY_UNLIMITED_VOID.get();
            // The void entity is spawned at the block holding the domain centre and tagged with
            // this boss as owner, so the ownership checks here treat it as the boss's.
            EntityUnlimitedVoidEntity voidEntity = voidType.m_262451_(sl, null, null, BlockPos.m_274561_(dx, dy, dz), MobSpawnType.MOB_SUMMONED, false, false);
            if (voidEntity != null) {
                voidEntity.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                sl.m_7967_(voidEntity);
            }
        }

        // StartDomainAttack is set on every tick before both domain procedures run.
        entity.getPersistentData().m_128379_("StartDomainAttack", true);
        UnlimitedVoidActiveProcedure.execute(sl, entity);
        MalevolentShrineActiveProcedure.execute(sl, entity);
    }

    // ==================== 无量空处判定 ====================

    // 缓慢等级 ≥ 99 视为身处无量空处
    private static boolean isInUnlimitedVoid(LivingEntity entity) {
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    // ==================== 原始闪电 ====================

    /**
     * 每 100 次调用对 60 格内的每个敌人落下一道闪电并将其抹除。
     */
    private static void summonPrimalLightningStorm(SukunaGojoEntity entity) {
        double tick = entity.getPersistentData().m_128459_(STORM_TICK_KEY);
        entity.getPersistentData().m_128347_(STORM_TICK_KEY, tick + 1);
        // The counter is read before it is incremented, so the first call (0) fires at once and
        // then every 100th call after that; skipped calls inside the unlimited void do not count.
        if (tick % LIGHTNING_STORM_INTERVAL != 0) return;

        ServerLevel sl = (ServerLevel) entity.m_9236_();
        String myUuid = entity.m_20149_();
        AABB box = new AABB(entity.m_20183_()).m_82400_(STORM_RADIUS);
        // Targets are any living, non-boss, non-owned entity in a cube of half-size 60.
        for (LivingEntity target : sl.m_6443_(LivingEntity.class, box, t -> t.m_6084_()
                && t != entity && !isFriendly(t, entity)
                && !myUuid.equals(t.getPersistentData().m_128461_("OWNER_UUID")))) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
            if (bolt != null) {
                bolt.m_6027_(target.m_20185_(), target.m_20186_(), target.m_20189_());
                // This passes false, while the purple bolts, which the code describes as visual
                // only, pass true.
                bolt.m_20874_(false);
                sl.m_7967_(bolt);
            }
            // Each target is erased right after its bolt is added.
            eraseEntity(target, entity);
        }
    }

    /**
     * 抹除单位：玩家受到极大的虚空斩伤害，其他生物直接移除。
     */
    private static void eraseEntity(LivingEntity target, SukunaGojoEntity boss) {
        // Players take Float.MAX_VALUE of void-slash damage, while every other entity is
        // discarded.
        if (target instanceof ServerPlayer)
            target.m_6469_(voidSlashSource(boss), Float.MAX_VALUE);
        else
            target.m_146870_();
    }
    // ==================== 紫色闪电 ====================

    /**
     * 每 200 tick 降下 20 道仅视觉的闪电：有目标时落在目标身上，否则落在自身 8 格内的随机位置，
     * 并伴随紫色雷电粒子与额外伤害。
     */
    private static void summonPurpleLightning(SukunaGojoEntity entity) {
        // Paced by the boss's tick count, so a burst falls on every 200th tick.
        if (entity.f_19797_ % 200 != 0) return;
        if (!(entity.m_9236_() instanceof ServerLevel sl)) return;

        LivingEntity target = entity.m_5448_();
        boolean hasTarget = target != null && target.m_6084_();
        String myUuid = entity.m_20149_();

        for (int i = 0; i < 20; i++) {
            double x, y, z;
            // With a target, all 20 bolts land on the same spot and each deals 500 to the target,
            // 10,000 per burst before any damage rules apply; without one, each bolt picks its own
            // random point within 8 blocks horizontally and 8 above.
            if (hasTarget) {
                x = target.m_20185_();
                y = target.m_20186_();
                z = target.m_20189_();
            } else {
                double angle = sl.f_46441_.m_188500_() * Math.PI * 2;
                double r = sl.f_46441_.m_188500_() * 8.0;
                x = entity.m_20185_() + Math.cos(angle) * r;
                z = entity.m_20189_() + Math.sin(angle) * r;
                y = entity.m_20186_() + sl.f_46441_.m_188500_() * 8.0;
            }

            LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
            if (bolt != null) {
                bolt.m_6027_(x, y, z);
                bolt.m_20874_(true);
                sl.m_7967_(bolt);
            }

            // 双层粒子： thunder_purple (小) + big (大)
            sl.m_8767_(JujutsucraftModParticleTypes.PARTICLE_THUNDER_PURPLE.get(), x, y + 1.0, z, 6, 1.5, 2.0, 1.5, 0.05);
            sl.m_8767_(JujutsucraftsModParticleTypes.PARTICLE_THUNDER_PURPLE_BIG.get(), x, y + 1.0, z, 3, 1.5, 2.0, 1.5, 0.05);

            strikePurpleLightningDamage(sl, entity, x, y, z, hasTarget ? target : null, myUuid);
        }
    }

    /**
     * 紫色闪电伤害：有锁定目标时直接命中目标，否则对落点 3 格内的敌人造成伤害，每次 500。
     */
    private static void strikePurpleLightningDamage(ServerLevel sl, SukunaGojoEntity boss, double x, double y, double z, LivingEntity lockedTarget, String myUuid) {
        // A locked target is hit directly even when far from the strike point; otherwise a cube of
        // half-size 3 around the point is searched.
        if (lockedTarget != null && lockedTarget.m_6084_()) {
            lockedTarget.m_6469_(voidSlashSource(boss), 500);
            return;
        }
        List<LivingEntity> around = sl.m_6443_(LivingEntity.class, new AABB(x, y, z, x, y, z).m_82400_(3.0),
                e -> e.m_6084_() && e != boss && !isFriendly(e, boss)
                        && !myUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID")));
        for (LivingEntity t : around)
            t.m_6469_(voidSlashSource(boss), 500);
    }

    // ==================== 召唤体血量同质化 ====================

    /**
     * 每 20 tick 将 128 格内宿傩召出的生物同步到宿傩：
     * 最大生命基础值设为宿傩的最大生命，血量不足时补满到该值。
     */
    private static void syncAttackEntitiesHealth(SukunaGojoEntity entity) {
        // Every 20 ticks, entities in a cube of half-size 128 that this boss owns get its maximum
        // as their base and are refilled to it; in phase 2 that maximum is Float.MAX_VALUE.
        if (entity.f_19797_ % 20 != 0) return;
        double bossMax = entity.m_21233_();
        ServerLevel sl = (ServerLevel) entity.m_9236_();
        String myUuid = entity.m_20149_();
        for (Entity e : sl.m_45976_(Entity.class, new AABB(entity.m_20183_()).m_82400_(128.0))) {
            if (!myUuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) continue;
            if (!(e instanceof LivingEntity le)) continue;
            AttributeInstance attr = le.m_21051_(Attributes.f_22276_);
            if (attr != null && attr.m_22115_() != bossMax) attr.m_22100_(bossMax);
            if (le.m_21223_() < bossMax) le.m_21153_((float) bossMax);
        }
    }

    // ==================== 弱化态 ====================

    /**
     * 弱化态每 tick 逻辑：锁血计时、数据锁定、领域反制、血量阈值技能、领域、闪电与效果维持。
     */
    private static void tickWeakState(SukunaGojoEntity entity) {
        // The lock-blood timer counts down here, once per weakened tick.
        int lb = entity.getPersistentData().m_128451_(LOCKBLOOD_TIMER_KEY);
        if (lb > 0)
            entity.getPersistentData().m_128405_(LOCKBLOOD_TIMER_KEY, lb - 1);
        lockWeakData(entity);
        // counterDomain and the 55% domain run before the thresholds; both set skill, which holds
        // handleHpThresholds back until skill returns to 0.
        counterDomain(entity);
        useDomainAtHp55(entity);
        handleHpThresholds(entity);
        dualDomain(entity);
        forceFullCharge(entity);
        if (!isInUnlimitedVoid(entity)) summonPurpleLightning(entity);
        tickBlueFist(entity);
        if (!DimensionalDistortionHandler.hasMeltdown(entity))
            ensureEffect(entity, ModMobEffects.DIMENSIONAL_DISTORTION.get(), 0);
    }

    private static void lockWeakData(SukunaGojoEntity entity) {
        AttributeInstance hp = entity.m_21051_(Attributes.f_22276_);
        // Base values are rewritten only when they differ: 3000 maximum health and 50 armour.
        if (hp != null && hp.m_22115_() != WEAK_MAX_HEALTH)
            hp.m_22100_(WEAK_MAX_HEALTH);
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22115_() != WEAK_ARMOR)
            armor.m_22100_(WEAK_ARMOR);
        // 血量超过上限时拉回 3000
        if (entity.m_21233_() > 0 && entity.m_21223_() > entity.m_21233_())
            entity.m_21153_((float) WEAK_MAX_HEALTH);
    }

    /**
     * 受到致死伤害时锁血为 1，持续 20 tick；仅能触发一次，锁血期间的致死伤害同样被拦下。
     */
    private static boolean tryLockBlood(SukunaGojoEntity boss, LivingHurtEvent event) {
        CompoundTag d = boss.getPersistentData();
        int timer = d.m_128451_(LOCKBLOOD_TIMER_KEY);
        // Non-lethal hits return false at once. Example: health 100, hit 150. The first time, the
        // used flag is set, the timer becomes 20, health becomes 1 and the hit is cancelled;
        // lethal hits in the next 20 ticks are cancelled too, and after that a lethal hit returns
        // false and goes through.
        if (boss.m_21223_() - event.getAmount() > 0)
            return false;
        if (timer > 0) {
            boss.m_21153_(1.0f);
            event.setCanceled(true);
            return true;
        }
        if (d.m_128471_(LOCKBLOOD_USED_KEY))
            return false;
        d.m_128379_(LOCKBLOOD_USED_KEY, true);
        d.m_128405_(LOCKBLOOD_TIMER_KEY, LOCKBLOOD_DURATION);
        boss.m_21153_(1.0f);
        event.setCanceled(true);
        return true;
    }

    /**
     * 目标展开领域时，若条件允许则以领域展开反制。
     */
    private static void counterDomain(SukunaGojoEntity entity) {
        // Acts only when the boss is idle (skill 0) and not already expanding a domain.
        if (entity.getPersistentData().m_128459_("skill") != 0) return;
        if (entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return;
        if (!(entity.m_9236_() instanceof ServerLevel sl)) return;
        LivingEntity target = entity.m_5448_();
        if (target == null) return;
        boolean enemyInDomain = target.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                || target.getPersistentData().m_128459_("skill") % 100 == 20;
        if (!enemyInDomain) return;
        // The boss answers only if LogicConfilmDomainProcedure approves at the boss's position.
        if (!LogicConfilmDomainProcedure.execute(sl, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity)) return;
        triggerSkill(entity, 120);
    }

    /**
     * 血量降至 55% 时展开领域（仅一次）。
     */
    private static void useDomainAtHp55(SukunaGojoEntity entity) {
        CompoundTag d = entity.getPersistentData();
        // Shared by both states, and the flag limits it to once per boss. Example: with a maximum
        // of 3000, it fires at 1650 health or less.
        if (d.m_128471_("rjjk_gojo_hp55_domain")) return;
        float max = entity.m_21233_();
        if (max <= 0) return;
        if (entity.m_21223_() > max * 0.55f) return;
        d.m_128379_("rjjk_gojo_hp55_domain", true);
        triggerSkill(entity, 120);
    }

    /**
     * 按血量阈值通过 {@link #triggerSkill} 释放技能，每个阈值只触发一次：
     * 90%→107 · 80%→207 · 70%→215 · 40%→215 · 20%→215 + cnt2
     */
    private static void handleHpThresholds(SukunaGojoEntity entity) {
        CompoundTag d = entity.getPersistentData();
        double skill = d.m_128459_("skill");
        float max = entity.m_21233_();
        if (max <= 0) return;
        float ratio = entity.m_21223_() / max;

        // Nothing fires while a skill is running, and at most one threshold fires per call, the
        // highest unused one. Example: after one hit from full to 35%, the next idle calls fire
        // 107, 207, 215 and 215 in turn, while the 20% entry waits until 20% is reached.
        if (skill != 0) return;
        if (ratio <= 0.9f && !d.m_128471_("rjjk_gojo_weak_hp90_open")) {
            d.m_128379_("rjjk_gojo_weak_hp90_open", true);
            triggerSkill(entity, 107);
            return;
        }
        if (ratio <= 0.8f && !d.m_128471_("rjjk_gojo_weak_hp80_red")) {
            d.m_128379_("rjjk_gojo_weak_hp80_red", true);
            triggerSkill(entity, 207);
            return;
        }
        if (ratio <= 0.7f && !d.m_128471_("rjjk_gojo_weak_hp70_purple")) {
            d.m_128379_("rjjk_gojo_weak_hp70_purple", true);
            triggerSkill(entity, 215);
            return;
        }
        if (ratio <= 0.4f && !d.m_128471_("rjjk_gojo_weak_hp40_purple")) {
            d.m_128379_("rjjk_gojo_weak_hp40_purple", true);
            triggerSkill(entity, 215);
            return;
        }
        if (ratio <= 0.2f && !d.m_128471_("rjjk_gojo_weak_hp20_unlimited")) {
            d.m_128379_("rjjk_gojo_weak_hp20_unlimited", true);
            // cnt2 is written as 2 before skill 215 is triggered at 20%.
            d.m_128347_("cnt2", 2);
            triggerSkill(entity, 215);
        }
    }

    // 写入技能编号并施加 CURSED_TECHNIQUE 效果以触发释放
    private static void triggerSkill(SukunaGojoEntity entity, double skill) {
        entity.getPersistentData().m_128347_("skill", skill);
        // The effect lasts Integer.MAX_VALUE ticks, hidden, with no source entity.
        entity.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false), null);
    }

    /**
     * 将当前技能的蓄力值 cnt6 补满到上限。
     */
    private static void forceFullCharge(SukunaGojoEntity entity) {
        double skill = entity.getPersistentData().m_128459_("skill");
        // An idle boss (skill 0) is left alone.
        if (skill == 0) return;
        CompoundTag d = entity.getPersistentData();
        double full = 5;
        // 技能 215 / 206 / 207 的蓄力上限为 6
        if (skill == 215 || skill == 206 || skill == 207) full = 6;
        // cnt6 is only ever raised, never lowered. Example: skill 120 with cnt6 at 2 becomes 5,
        // and skill 215 with cnt6 at 5 becomes 6.
        if (d.m_128459_("cnt6") < full) d.m_128347_("cnt6", full);
    }
}
