/*
 * Casts a dimension-cutting attack and, two seconds later, erases every living target it hit. It
 * can be aimed in a 50° cone or fired all around within 64 blocks, from a player or a
 * SukunaGojoEntity. cast, castFrom and castOmnidirectional all go through castInternal, which
 * calls hit on each target; hit strips defenses, makes fifteen maximal-damage hurt calls, applies
 * VOID_CUT and queues a Pending entry. The server tick keeps queued targets at 1 health while
 * onLivingDeath cancels their deaths, then calls erase once the deadline passes. erase records the
 * UUID in ERASED_IDS for 1200 ticks, and during that time the join and living-tick handlers
 * discard the entity again. Other mods' health systems are reached only through reflection, and
 * failures in those reflective steps are caught and ignored.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ParticleGeneratorSweepingEffectProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// 虚空次元斩：施法者向视线前方（或全方位）释放次元斩。
// 命中目标后破除防御、清空 NBT 与装备并造成多轮无限伤害，
// FREEZE_TICKS 后将目标完整抹除并在一段时间内禁止其重新加入世界。
// 其它模组的防御（village 模组的 HealthManager、OmniMobs 的 Boss）仅在存在时通过反射处理。
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class VoidDimensionalSlashHandler {
    public static final double SKILL = 116;
    // 轮盘槽位
    public static final double WHEEL_SLOT = 16;

    private static final double RANGE = 64.0;          // 获取目标的范围 / 远处消除范围
    /**
     * cos 50° ≈ 0.643: a target 40° off the look axis gives a dot product of about 0.766 and is
     * hit, while one 60° off gives 0.5 and is missed.
     */
    private static final double VIEW_COS = Math.cos(Math.toRadians(50.0)); // 视锥半角 50° 的余弦
    private static final int HITS = 5;                 // 每类伤害源的命中次数
    private static final int FREEZE_TICKS = 40;        // 命中到完整抹除的间隔
    /**
     * 2000 ticks is 100 seconds at 20 ticks per second, applied to the player's COOLDOWN_TIME
     * effect on every cast.
     */
    private static final int COOLDOWN_TICKS = 2000;

    // 虚空次元斩的伤害类型
    private static final ResourceKey<DamageType> VOID_SLASH = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("realistic_jujutsu_kaisen", "void_slash"));
    /**
     * Persistent-data flag written on each hit, each maintained target and each erased entity; it
     * is written again after every clearNbt, because that call wipes it.
     */
    public static final String BYPASS_KEY = "rjjk_void_slash_bypass";

    // 抹杀后登记 UUID + 消除期限：期限内该实体视为已抹除，
    // 每 tick 强制清零生命，重新加入世界时会被立即移除
    private static final Map<UUID, Long> ERASED_IDS = new HashMap<>();

    /**
     * 1200 ticks, 60 seconds at 20 ticks per second. An entity erased at game time 1000 is blocked
     * until 2200: a join at 2199 is cancelled and one at 2200 is allowed.
     */
    private static final int ERASE_LOCK_TICKS = 20 * 60;

    // 等待完整抹除的目标：(dimension, UUID, 到期时间)
    private static final List<Pending> PENDING = new ArrayList<>();

    // OmniMobs 反射目标类名（仅在它们已被加载时才反射——不依赖 OmniMobs 编译期常量）
    private static final String OMNI_BOSS = "flashfur.omnimobs.entities.base.BossEntity";
    /**
     * These classes are matched by name in isInstanceOf and loaded with Class.forName only when a
     * reflective call is attempted; if a class is missing, that call silently does nothing.
     */
    private static final String OMNI_META_ENTITY = "flashfur.omnimobs.entities.metapotent_flashfur.MetapotentFlashfurEntity";
    private static final String OMNI_META_LEVEL = "flashfur.omnimobs.entities.metapotent_flashfur.MetapotentFlashfurLevel";
    private static final String OMNI_ENTITY_UTIL = "flashfur.omnimobs.util.EntityUtil";

    private VoidDimensionalSlashHandler() {
    }

    // ==================== 能否使用 ====================
    public static boolean hasUnlocked(ServerPlayer player) {
        // Unlocking is decided entirely by DimensionalDistortionHandler, and handleWheel checks it
        // before reading any technique slot.
        return DimensionalDistortionHandler.hasInfinitePossibility(player);
    }

    // ==================== 轮盘 ====================
    // - 未设置 noChangeTechnique：选中 13 号槽且不潜行，或选中 20 号槽且潜行时释放
    // - 设置 noChangeTechnique：选中 16 号槽时释放
    public static boolean handleWheel(Player player, JujutsucraftModVariables.PlayerVariables vars) {
        // Only server-side players with non-null variables qualify; every other caller gets false.
        if (!(vars != null && player instanceof ServerPlayer sp)) return false;
        if (!hasUnlocked(sp)) return false;
        // Reads the active technique, taking the second technique when SecondTechnique is set;
        // only technique value 1 can use this slash.
        double tech = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
        if (tech != 1) return false;
        final double cur = vars.PlayerSelectCurseTechnique;
        // Display name passed to TechniqueDecideProcedure, resolved from the translation key.
        String name = Component.m_237115_("jujutsu.technique.rjjk_dimension_slash").getString();
        if (!vars.noChangeTechnique) {
            boolean sneak = player.m_6144_();
            // Example: slot 13 while standing or slot 20 while sneaking fires, but slot 13 while
            // sneaking returns false. In every firing case the procedure receives slot 16, not the
            // selected slot.
            if ((cur == 13 && !sneak) || (cur == 20 && sneak)) {
                TechniqueDecideProcedure.execute(player, false, false, 10000.0, tech, WHEEL_SLOT, name);
                return true;
            }
            return false;
        }
        // 16 号槽
        if (cur == WHEEL_SLOT) {
            // With noChangeTechnique set, sneaking is ignored and only slot 16 fires.
            TechniqueDecideProcedure.execute(player, false, false, 10000.0, tech, WHEEL_SLOT, name);
            return true;
        }
        return false;
    }

    // ==================== 施放次元斩 ====================
    public static void cast(ServerPlayer player) {
        // Player cast: cone mode, which never hits players.
        castInternal(player, false, false);
    }

    // 敌对施法者：向视线（或当前目标）方向释放，可命中玩家
    public static void castFrom(LivingEntity caster) {
        castInternal(caster, true, false);
    }

    // 全方位次元斩：命中 RANGE 范围内除玩家与自身从属外的所有活体
    public static void castOmnidirectional(LivingEntity caster) {
        castInternal(caster, false, true);
    }

    /**
     * Only server players and SukunaGojoEntity may cast; castInternal erases any other caster
     * instead.
     */
    private static boolean isAllowedSlashCaster(LivingEntity caster) {
        return caster instanceof ServerPlayer || caster instanceof SukunaGojoEntity;
    }

    // 非法施法者反被抹除
    private static void rejectSlashCaster(LivingEntity caster) {
        // Skipped on the client. The caster is stripped, flagged as erased for ERASE_LOCK_TICKS
        // and removed at once, without the FREEZE_TICKS countdown that targets go through.
        if (caster == null || caster.m_9236_().f_46443_) return;
        breakAllDefenses(caster);
        caster.m_20331_(false);
        caster.m_21219_();
        caster.getPersistentData().m_128379_(BYPASS_KEY, true);
        deepZeroHealth(caster);
        markErased(caster);
        caster.m_21153_(0.0F);
        caster.m_142687_(Entity.RemovalReason.KILLED);
        caster.m_146870_();
    }

    /**
     * hostileCaster lets players be hit and is set only by castFrom; omnidirectional replaces the
     * cone test with the plain search box.
     */
    private static void castInternal(LivingEntity caster, boolean hostileCaster, boolean omnidirectional) {
        if (!isAllowedSlashCaster(caster)) {
            rejectSlashCaster(caster);
            return;
        }
        // A client-side level returns here with no cooldown, effects or hits.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return;

        // 玩家施放后挂 COOLDOWN_TICKS 冷却
        if (caster instanceof ServerPlayer sp) {
            // Removing the old effect first makes the cooldown restart at exactly COOLDOWN_TICKS,
            // because adding an effect of the same level with a shorter duration does not replace
            // a longer one.
            sp.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            sp.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), COOLDOWN_TICKS, 0, false, false));
        }

        // 立即音效
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                JujutsucraftModSounds.SWORD_SWEEP.get(), SoundSource.PLAYERS, 4.0F, 0.6F);

        Vec3 eye = caster.m_146892_();
        // Normalized once here, because inCone's dot product needs look to have unit length.
        Vec3 look = viewDirection(caster).m_82541_();

        if (omnidirectional) {
            drawOmniSlashEffect(caster, level);
        } else {
            drawSlashEffect(caster, level, look);
        }

        // 收集受击目标：排除施法者自身及其从属；
        // 全方位或非敌对施法者时不命中玩家；扇形模式只命中视锥内 RANGE 以内的目标
        boolean excludePlayers = omnidirectional || !hostileCaster;
        // The search box is the caster's bounding box grown by RANGE on every side. Players are
        // excluded unless this is a hostile cone cast, and so are the caster and anything whose
        // OWNER_UUID is the caster's.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(RANGE),
                e -> e != caster && e.m_6084_()
                        && !(excludePlayers && e instanceof Player)
                        && !isOwnedBy(e, caster));
        for (LivingEntity target : targets) {
            // In omnidirectional mode only the box limits the search, so entities near its
            // corners, up to about 64·√3 ≈ 111 blocks away, are still hit; cone mode also enforces
            // inCone's 64-block distance.
            if (omnidirectional || inCone(eye, look, target.m_146892_())) {
                hit(caster, level, target);
            }
        }

        // 摧毁命中范围内的物品/经验
        destroyJunk(level, caster, eye, look, omnidirectional);
    }

    private static Vec3 viewDirection(LivingEntity caster) {
        // Mob 有存活目标时按自身→目标方向取向，否则使用实体视线方向
        if (caster instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            // A mob with a live attack target aims from its eyes to the target's eyes rather than
            // along its facing.
            Vec3 to = mob.m_5448_().m_146892_().m_82546_(caster.m_146892_());
            // If the target's eyes almost coincide with the caster's, the vector is too short to
            // normalize, so the view vector is used instead.
            if (to.m_82556_() > 1.0e-6) return to;
        }
        return caster.m_20252_(1.0F);
    }

    private static boolean isOwnedBy(Entity target, Entity owner) {
        // 仅识别持久化数据中 OWNER_UUID 为施法者的从属
        String uuid = owner.m_20149_();
        // Ownership is an exact string match against the caster's UUID, so companions linked in
        // any other way are still hit.
        return uuid.equals(target.getPersistentData().m_128461_("OWNER_UUID"));
    }

    private static boolean inCone(Vec3 eye, Vec3 look, Vec3 point) {
        Vec3 to = point.m_82546_(eye);
        double dist = to.m_82553_();
        // Points beyond RANGE are rejected, and so are points within 1e-4 of the eye, whose
        // direction cannot be normalized.
        if (dist > RANGE || dist < 1.0e-4) return false;
        // A target straight ahead scores 1.0 and one exactly to the side scores 0.0; the score
        // must reach VIEW_COS.
        return look.m_82526_(to.m_82541_()) >= VIEW_COS;
    }

    private static void destroyJunk(ServerLevel level, LivingEntity caster, Vec3 eye, Vec3 look, boolean omnidirectional) {
        List<Entity> junk = level.m_6443_(Entity.class,
                caster.m_20191_().m_82400_(RANGE),
                e -> e instanceof ItemEntity || e instanceof ExperienceOrb);
        for (Entity e : junk) {
            // Items and orbs are tested at their mid-height rather than their feet; an entity 0.5
            // tall is tested 0.25 above its position.
            if (omnidirectional || inCone(eye, look, e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0))) {
                e.m_146870_();
            }
        }
    }

    // 沿施法者视线方向播放扫掠粒子
    private static void drawSlashEffect(LivingEntity caster, ServerLevel level, Vec3 look) {
        double px = caster.m_20185_();
        // Particles start at 80% of eye height; an eye height of 1.62 puts them 1.296 above the
        // feet.
        double py = caster.m_20186_() + caster.m_20192_() * 0.8;
        double pz = caster.m_20189_();
        Vec3 dir = look.m_82541_();
        double horiz = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        // Converts the unit look vector to yaw and pitch, where yaw 0 faces +Z and negative pitch
        // points up. Look (1,0,0) gives yaw -90 and pitch 0; looking straight up, (0,1,0) gives
        // horiz 0 and pitch -90.
        double yaw = Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        double pitch = Math.toDegrees(-Math.atan2(dir.f_82480_, horiz));
        // This call differs from the omnidirectional ring only in using 100 where that one uses
        // 360, and in using the computed pitch and yaw.
        ParticleGeneratorSweepingEffectProcedure.execute(level, 220, 100, pitch,
                2, 64, 0, 0.6, px, px, py, py, yaw, pz, pz, "realistic_jujutsu_kaisen:void_portal");
    }

    // 全方位：在五个俯仰角上各播放一圈 360° 扫掠粒子
    private static void drawOmniSlashEffect(LivingEntity caster, ServerLevel level) {
        double px = caster.m_20185_();
        double py = caster.m_20186_() + caster.m_20192_() * 0.8;
        double pz = caster.m_20189_();
        // Rings are placed at 30-degree pitch steps, each with yaw 0.
        for (double pitch : new double[]{-60, -30, 0, 30, 60}) {
            ParticleGeneratorSweepingEffectProcedure.execute(level, 220, 360, pitch,
                    2, 64, 0, 0.6, px, px, py, py, 0, pz, pz, "realistic_jujutsu_kaisen:void_portal");
        }
    }

    // ==================== 单个目标 ====================
    private static void hit(LivingEntity caster, ServerLevel level, LivingEntity target) {
        // Order matters: defenses and NBT are stripped first, then the fifteen hits land, and only
        // after them is VOID_CUT added and the Pending entry queued. Until then, onLivingDeath
        // cancels a death from these hits only if the target already carries VOID_CUT. The entry
        // is stored by dimension and UUID with the deadline set to the current game time plus 40.
        if (ChaosEvolutionHandler.isBarrierProtected(target)) return; // 受屏障保护的实体免疫
        // Runs before clearNbt; its deepZeroHealth writes the Dead and dead keys, which clearNbt
        // then removes.
        breakAllDefenses(target);
        clearNbt(target);                             // 清除 NBT
        // Written again because clearNbt removed the earlier flag along with every other key.
        target.getPersistentData().m_128379_(BYPASS_KEY, true);
        target.m_21219_();                            // 剥除全部药水效果
        for (EquipmentSlot slot : EquipmentSlot.values()) target.m_8061_(slot, ItemStack.f_41583_); // 清空装备
        target.m_20331_(false);                         // 取消无敌
        target.getPersistentData().m_128379_(BYPASS_KEY, true);

        // 依次用物理、通用、虚空斩三类伤害源各造成 HITS 次无限伤害
        DamageSource physical = caster instanceof ServerPlayer sp ? sp.m_269291_().m_269075_(sp) : caster.m_269291_().m_269333_(caster);
        // Player casters deal player-attack damage and other casters mob-attack damage. The
        // generic source and the void_slash source follow.
        for (int i = 0; i < HITS; i++) applyInfinite(target, physical);
        for (int i = 0; i < HITS; i++) applyInfinite(target, caster.m_269291_().m_269425_());
        DamageSource voidSource = voidSlashSource(caster);
        for (int i = 0; i < HITS; i++) applyInfinite(target, voidSource);

        // 施加 VOID_CUT，持续到完整抹除
        target.m_147207_(new MobEffectInstance(ModMobEffects.VOID_CUT.get(), FREEZE_TICKS, 0, false, false, false), caster);

        // 登记为抹除倒计时
        PENDING.add(new Pending(level.m_46472_(), target.m_20148_(), level.m_46467_() + FREEZE_TICKS));
    }

    private static void applyInfinite(LivingEntity target, DamageSource source) {
        // 每次命中前清零无敌帧
        target.f_19802_ = 0;
        // Because invulnerableTime is reset first, all five calls in a loop land in the same tick
        // instead of the later ones being absorbed after the first.
        target.m_6469_(source, Float.MAX_VALUE);
    }

    private static DamageSource voidSlashSource(Entity attacker) {
        // Looks up realistic_jujutsu_kaisen:void_slash in the attacker's level registry; if it is
        // not registered, another built-in damage source from the attacker is used.
        Registry<DamageType> registry = attacker.m_9236_().m_9598_().m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> holder = registry.m_203636_(VOID_SLASH);
        if (holder.isPresent()) return new DamageSource(holder.get(), attacker);
        return attacker.m_269291_().m_269341_();
    }

    // ==================== 清除 NBT ====================
    private static void clearNbt(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Iterates over a copied key list, because removing keys while iterating the live key set
        // would fail.
        for (String key : new ArrayList<>(data.m_128431_())) {
            // 保留屏障保护标记
            if ("rjjk_chaos_world_barrier".equals(key)) continue;
            data.m_128473_(key);
        }
    }

    // ==================== 死亡处理 ====================
    // 已抹除的实体放行死亡；带 VOID_CUT 的实体在抹除前取消死亡并锁血
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // At HIGHEST priority this runs before normal-priority listeners see the death.
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // Erased entities must die, so their death is never cancelled and their VOID_CUT is
        // removed.
        if (isErased(entity)) {
            entity.m_21195_(ModMobEffects.VOID_CUT.get());
            return;
        }
        if (!entity.m_21023_(ModMobEffects.VOID_CUT.get())) return;

        // Cancelling the death and setting health to 1 keeps pending targets alive until erase;
        // maintainErase enforces the same floor every tick.
        event.setCanceled(true);
        entity.m_21153_(1.0F);
    }

    // 已抹除的实体每 tick 锁回 0 血并移除
    @SubscribeEvent
    public static void onErasedLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (isErased(entity)) {
            // The persistent flag is written every tick, so isErased keeps matching this entity
            // even after its ERASED_IDS entry expires.
            entity.getPersistentData().m_128379_(BYPASS_KEY, true);
            entity.getPersistentData().m_128379_("rjjk_void_erased", true);
            deepZeroHealth(entity);
            // Moves the entity to y = -4000, far below any world floor, before health is forced to
            // 0 and the entity is discarded.
            entity.m_20343_(entity.m_20185_(), -4000.0, entity.m_20189_());
            if (entity.m_6084_()) entity.m_21153_(0.0F);
            entity.m_146870_();
        }
    }

    /**
     * Runs for entities of every type, not only living ones, whenever they join a level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        Long until = ERASED_IDS.get(entity.m_20148_());
        // Entries that still exist but are past their deadline are ignored here; onServerTick
        // prunes them.
        if (until == null || entity.m_9236_().m_46467_() >= until) return;
        // Cancelling keeps the returning entity out of the level; the entity is also flagged and
        // discarded.
        event.setCanceled(true);
        entity.getPersistentData().m_128379_(BYPASS_KEY, true);
        entity.getPersistentData().m_128379_("rjjk_void_erased", true);
        entity.m_146870_();
    }

    /**
     * Returns false for null.
     */
    public static boolean isErased(Entity entity) {
        if (entity == null) return false;
        // The persistent flag never expires on its own; the map entry counts only while the
        // current game time is below its deadline.
        if (entity.getPersistentData().m_128471_("rjjk_void_erased")) return true;
        Long until = ERASED_IDS.get(entity.m_20148_());
        return until != null && entity.m_9236_().m_46467_() < until;
    }

    public static void markErased(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_) return;
        target.getPersistentData().m_128379_("rjjk_void_erased", true);
        // Uses the same 1200-tick window as erase; calling it again overwrites the deadline, which
        // extends it.
        ERASED_IDS.put(target.m_20148_(), target.m_9236_().m_46467_() + ERASE_LOCK_TICKS);
    }

    // ==================== 服务器 tick：倒计时驱动 ====================
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works only in the END phase, so each tick is handled once rather than at both START and
        // END.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // Pruning uses overworld game time. An entry whose deadline equals now is removed on the
        // next tick; isErased and onEntityJoinLevel already treat it as expired.
        long now = server.m_129783_().m_46467_();
        ERASED_IDS.entrySet().removeIf(e -> e.getValue() < now);

        if (PENDING.isEmpty()) return;
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            ServerLevel level = server.m_129880_(p.dimension);
            // If the dimension is not loaded, the entry is dropped without erasing anything.
            if (level == null) { it.remove(); continue; }

            // This is null if the entity has left this dimension or is unloaded. In that case
            // nothing is maintained, and the entry is dropped at its deadline without calling
            // erase.
            Entity entity = level.m_8791_(p.uuid);
            long now2 = level.m_46467_();

            // Example: a hit at game time 500 stores 540. The END ticks from 500 to 539 maintain
            // the target, and the first END tick at 540 or later erases it.
            if (now2 < p.until) {
                // 倒计时期间每 tick 维持破防、锁血与 VOID_CUT
                if (entity instanceof LivingEntity t && t.m_6084_()) {
                    maintainErase(t);
                }
                continue;
            }

            // 到期：完整抹除
            if (entity instanceof LivingEntity target) {
                erase(server, target);
            }
            // The entry is dropped after one attempt, whether or not the entity was found.
            it.remove();
        }
    }

    /**
     * Runs on every tick of the countdown. breakAllDefenses zeroes health and the last line raises
     * it back to 1, so the target ends each tick alive.
     */
    private static void maintainErase(LivingEntity target) {
        breakAllDefenses(target);
        target.m_20331_(false);
        target.f_19802_ = 0;
        target.m_21219_();
        for (EquipmentSlot slot : EquipmentSlot.values()) target.m_8061_(slot, ItemStack.f_41583_);
        // clearNbt also wipes BYPASS_KEY and the Dead and dead keys that deepZeroHealth just
        // wrote, which is why BYPASS_KEY is written again right after.
        clearNbt(target);
        target.getPersistentData().m_128379_(BYPASS_KEY, true);
        // Renews VOID_CUT for 5 ticks if it has lapsed, so onLivingDeath keeps cancelling deaths
        // until erase runs.
        if (!target.m_21023_(ModMobEffects.VOID_CUT.get())) {
            target.m_7292_(new MobEffectInstance(ModMobEffects.VOID_CUT.get(), 5, 0, false, false, false));
        }
        if (target.m_21223_() < 1.0F) target.m_21153_(1.0F);
    }

    /**
     * Final step, run once when the Pending deadline passes: it strips the target as maintainErase
     * does, flags it as erased, then moves it, zeroes its health, registers it and removes it.
     */
    private static void erase(MinecraftServer server, LivingEntity target) {
        breakAllDefenses(target);
        target.m_20331_(false);                         // 取消无敌
        target.getPersistentData().m_128379_(BYPASS_KEY, true);
        target.m_21219_();
        clearNbt(target);
        target.getPersistentData().m_128379_(BYPASS_KEY, true);
        target.getPersistentData().m_128379_("rjjk_void_erased", true);
        deepZeroHealth(target);

        // 尝试转移到末地
        ServerLevel end = server.m_129880_(Level.f_46430_);
        // Tried only when the End exists and the target is not already in it. Any exception from
        // the dimension change is ignored, and erasing continues in the current level.
        if (end != null && target.m_9236_() != end) {
            try { target.m_5489_(end); } catch (Exception ignored) {}
        }
        // Teleports to 0, 256, 0 in whichever level the target reports at this point.
        target.m_20343_(0, 256, 0);

        target.m_21153_(0.0F);

        // 登记抹除期限：期限内重新加入任何 level 都会被立即移除
        ERASED_IDS.put(target.m_20148_(), target.m_9236_().m_46467_() + ERASE_LOCK_TICKS);

        // Marks the entity as removed through both calls; purgeEntityFromLevel then strips the
        // remaining references from its level.
        target.m_142687_(Entity.RemovalReason.KILLED);
        target.m_146870_();
        if (target.m_9236_() instanceof ServerLevel level) {
            purgeEntityFromLevel(level, target);
        }
    }

    // 从 level 中彻底剔除实体：向客户端发送移除包、停止寻路与移动，
    // 再通过反射从 ChunkMap.entityMap 与 entityManager 的各存储中删除
    private static void purgeEntityFromLevel(ServerLevel level, Entity target) {
        // Each stage has its own try block, so a failure in one still lets the later stages run.
        try {
            ClientboundRemoveEntitiesPacket removePacket = new ClientboundRemoveEntitiesPacket(target.m_19879_());
            for (ServerPlayer player : level.m_6907_()) {
                // Sends the remove packet to every player in this level that has a connection.
                if (player.f_8906_ != null) player.f_8906_.m_9829_(removePacket);
            }
        } catch (Throwable ignored) {}

        try {
            if (target instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
            }
            target.m_20256_(Vec3.f_82478_);
        } catch (Throwable ignored) {}

        try {
            // The chunk map's entityMap is keyed by the numeric entity id.
            Object chunkMap = level.m_7726_().f_8325_;
            removeFromIntMap(chunkMap, "entityMap", target.m_19879_());
        } catch (Throwable ignored) {}

        // entityManager.visibleEntityStorage（byUuid/byId）
        // 与 entityManager.sectionStorage.sections[*].storage
        try {
            Object manager = getFieldDeep(level, "entityManager");
            // Without an entityManager field there is nothing further to remove from.
            if (manager == null) return;
            Object lookup = getFieldDeep(manager, "visibleEntityStorage");
            if (lookup != null) {
                // Invokes any public remove method on the lookup that accepts the entity, then
                // deletes the UUID and id keys from its byUuid and byId maps directly.
                invokeInstance(lookup, "remove", target);
                removeFromByUuidMap(lookup, target.m_20148_());
                removeFromIntMap(lookup, "byId", target.m_19879_());
            }
            Object storage = getFieldDeep(manager, "sectionStorage");
            if (storage != null) {
                Object sections = getFieldDeep(storage, "sections");
                if (sections instanceof Map<?, ?> map) {
                    // Copies the section values before the loop so that the sections map itself is
                    // not iterated while their storage collections are edited.
                    for (Object section : new ArrayList<>(map.values())) {
                        Object multiMap = getFieldDeep(section, "storage");
                        if (multiMap instanceof Collection<?> collection) {
                            collection.remove(target);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void removeFromByUuidMap(Object obj, UUID uuid) {
        // A missing field or a value that is not a Map leaves everything unchanged.
        Object map = getFieldDeep(obj, "byUuid");
        if (map instanceof Map<?, ?> m) ((Map) m).remove(uuid);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void removeFromIntMap(Object obj, String fieldName, int key) {
        Object map = getFieldDeep(obj, fieldName);
        // The key is autoboxed to Integer, so Map.remove(Object) reaches int-keyed maps that
        // implement java.util.Map.
        if (map instanceof Map<?, ?> m) ((Map) m).remove(key);
    }

    // ==================== 防御清除 ====================

    // 从 village 模组 HealthManager 的运行时 HP 池中移除目标，并置位死亡授权字段
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void breakLayeredDefenses(LivingEntity target) {
        // Each pool is a static HEALTH map keyed by the entity; a missing class or field is
        // ignored.
        clearVillageHealthPool(target, "com.chenhai.village.core.AwakenedHolyIronGolemHealthManager");
        clearVillageHealthPool(target, "com.chenhai.village.core.GreatSageHealthManager");
        // These booleans are set only if the target's own runtime class declares them.
        setBooleanField(target, "deathAuthorized", true);
        setBooleanField(target, "debugClearAuthorized", true);
    }

    private static void clearVillageHealthPool(LivingEntity target, String className) {
        try {
            Class<?> clazz = Class.forName(className);
            java.lang.reflect.Field field = clazz.getDeclaredField("HEALTH");
            field.setAccessible(true);
            Object map = field.get(null);
            if (map instanceof Map<?, ?> health) health.remove(target);
        } catch (Throwable ignored) {}
    }

    private static void setBooleanField(LivingEntity target, String name, boolean value) {
        try {
            // Only the runtime class is searched, unlike getFieldDeep, so fields inherited from a
            // superclass are not set.
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(target, value);
        } catch (Throwable ignored) {}
    }

    // 破防入口：层级防御 + 生命归零 + OmniMobs Boss 处理
    public static void breakAllDefenses(LivingEntity target) {
        // Barrier-protected entities skip every step here, including health zeroing.
        if (ChaosEvolutionHandler.isBarrierProtected(target)) return;
        breakLayeredDefenses(target);
        deepZeroHealth(target);

        // Class names are compared as strings, so these checks work even without OmniMobs present.
        if (isInstanceOf(target, OMNI_BOSS)) {
            killOmniMobsBoss(target);
        }
        if (isInstanceOf(target, OMNI_META_ENTITY)) {
            killMetapotentFlashfur(target);
        }
    }

    /**
     * Makes up to 48 attempts and stops as soon as the entity is no longer alive.
     */
    private static void killOmniMobsBoss(LivingEntity target) {
        // 反复清零 iFrames 并强制设血为 0，仍存活则强制移除
        for (int i = 0; i < 48 && target.m_6084_(); i++) {
            setIntField(target, "iFrames", 0);
            omniInvoke(OMNI_ENTITY_UTIL, "forceSetHealth", target, 0.0F);
        }
        if (target.m_6084_()) {
            // Forced removal is used only if the attempts left the entity alive.
            omniInvoke(OMNI_ENTITY_UTIL, "forceRemove", target, Entity.RemovalReason.KILLED);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void killMetapotentFlashfur(LivingEntity target) {
        // 从 MetapotentFlashfurLevel 的静态列表中移除对应 Boss，隐藏其 Boss 栏，然后强制移除实体
        try {
            // The target's metapotentFlashfur field leads to the boss object held in the static
            // list.
            Object boss = getFieldDeep(target, "metapotentFlashfur");
            if (boss != null) {
                Class<?> levelClass = Class.forName(OMNI_META_LEVEL);
                java.lang.reflect.Field listField = levelClass.getDeclaredField("metapotentFlashfurList");
                listField.setAccessible(true);
                Object listObj = listField.get(null);
                if (listObj instanceof List<?> raw) {
                    List<Object> list = (List<Object>) raw;
                    List<Object> keep = new ArrayList<>();
                    // Collects every element except the boss object itself, then retainAll(keep)
                    // removes the boss from the live list in place.
                    for (Object mf : new ArrayList<>(list)) if (mf != boss) keep.add(mf);
                    list.retainAll(keep);
                }

                Object bossEvent = getFieldDeep(boss, "bossEvent");
                if (bossEvent != null) {
                    // Hides the boss bar and removes each player in the target's level from it.
                    invokeInstance(bossEvent, "setVisible", false);
                    if (target.m_9236_() instanceof ServerLevel sl) {
                        for (ServerPlayer sp : sl.m_6907_()) {
                            invokeInstance(bossEvent, "removePlayer", sp);
                        }
                    }
                }
            }
            // Runs even when no boss field was found, as long as nothing before it threw.
            omniInvoke(OMNI_ENTITY_UTIL, "forceRemove", target, Entity.RemovalReason.KILLED);
        } catch (Throwable ignored) {}
    }

    // 深度强制 HP 归零：OmniMobs 工具方法 + 反射清零所有名称含 health/maxhp/hp 的数值字段 + setHealth(0)
    private static void deepZeroHealth(LivingEntity target) {
        // Each of these calls does nothing if OmniMobs' EntityUtil, or a method with matching
        // arguments, is absent.
        omniInvoke(OMNI_ENTITY_UTIL, "forceSetHealth", target, 0.0F);
        omniInvoke(OMNI_ENTITY_UTIL, "setAllHealthFields", target, 0.0F);
        omniInvoke(OMNI_ENTITY_UTIL, "setAllSyncedHealthData", target, 0.0F);
        omniInvoke(OMNI_ENTITY_UTIL, "runSetHealthMethods", target, 0.0F);
        // The field sweep runs with or without OmniMobs and reaches health fields from any mod.
        zeroHealthNumericFields(target);

        // Caught separately so that a throwing setHealth does not prevent the Dead and dead keys
        // below from being written.
        try { target.m_21153_(0.0F); } catch (Throwable ignored) {}
        target.getPersistentData().m_128379_("Dead", true);
        target.getPersistentData().m_128379_("dead", true);
    }

    private static void zeroHealthNumericFields(Object obj) {
        // Walks from the runtime class up to, but not including, Object, so inherited private
        // fields are reached as well.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                String n = f.getName().toLowerCase(java.util.Locale.ROOT);
                // Tests the lower-cased name: maxHealth, maxHp and HP match, but hpRegen does not,
                // because hp must be the whole name.
                if (!n.contains("health") && !n.contains("maxhp") && !n.equals("hp")) continue;
                Class<?> t = f.getType();
                // Only primitive numeric fields are changed; boxed, boolean and object fields are
                // skipped.
                if (t != float.class && t != double.class && t != int.class && t != long.class) continue;
                try {
                    f.setAccessible(true);
                    if (t == float.class) f.setFloat(obj, 0.0F);
                    else if (t == double.class) f.setDouble(obj, 0.0);
                    else if (t == int.class) f.setInt(obj, 0);
                    else f.setLong(obj, 0L);
                } catch (Throwable ignored) {}
            }
        }
    }

    private static boolean isInstanceOf(Object obj, String className) {
        if (obj == null) return false;
        // Checks each superclass and the interfaces it declares directly; interfaces that other
        // interfaces extend are not checked.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals(className)) return true;
            for (Class<?> i : c.getInterfaces()) if (i.getName().equals(className)) return true;
        }
        return false;
    }

    /**
     * obj must not be null. A NoSuchFieldException moves the search to the superclass; any other
     * failure returns null, the same result as a missing field.
     */
    private static Object getFieldDeep(Object obj, String name) {
        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    // 反射调用指定类中名称与参数均匹配的第一个 public static 方法
    private static void omniInvoke(String className, String methodName, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            // getMethods lists public methods, including inherited ones. The first one matching
            // the name, static modifier and argument types is invoked, and the search stops there.
            for (Method m : clazz.getMethods()) {
                if (!m.getName().equals(methodName)) continue;
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (!paramsMatch(m.getParameterTypes(), args)) continue;
                m.setAccessible(true);
                // Exceptions thrown by the invoked method are swallowed as well.
                m.invoke(null, args);
                return;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Null receivers are ignored; otherwise the first public method with a matching name and
     * arguments is invoked, whether static or not.
     */
    private static void invokeInstance(Object obj, String methodName, Object... args) {
        if (obj == null) return;
        try {
            for (Method m : obj.getClass().getMethods()) {
                if (!m.getName().equals(methodName)) continue;
                if (!paramsMatch(m.getParameterTypes(), args)) continue;
                m.setAccessible(true);
                m.invoke(obj, args);
                return;
            }
        } catch (Throwable ignored) {}
    }

    private static boolean paramsMatch(Class<?>[] ps, Object[] args) {
        if (ps.length != args.length) return false;
        for (int i = 0; i < ps.length; i++) {
            Object a = args[i];
            // A null argument matches any parameter type, primitives included; invoking a
            // primitive parameter with null then throws, and the callers ignore that.
            if (a == null) continue;
            Class<?> p = ps[i];
            // Boxed arguments match only their own primitive type, with no widening: a Float
            // matches float but not double, and an Integer does not match long.
            if (p.isPrimitive()) {
                if (p == float.class && a instanceof Float) continue;
                if (p == double.class && a instanceof Double) continue;
                if (p == int.class && a instanceof Integer) continue;
                if (p == boolean.class && a instanceof Boolean) continue;
                if (p == long.class && a instanceof Long) continue;
                return false;
            } else if (!p.isInstance(a)) return false;
        }
        return true;
    }

    /**
     * Uses the same superclass walk as getFieldDeep. If the field found is not an int, setInt
     * throws and the search ends silently.
     */
    private static void setIntField(Object obj, String name, int value) {
        try {
            Class<?> c = obj.getClass();
            while (c != null && c != Object.class) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.setInt(obj, value);
                    return;
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Countdown entry holding the dimension to search, the target's UUID and the game time at
     * which erase runs. It is immutable and holds no reference to the entity.
     */
    private static final class Pending {
        final ResourceKey<Level> dimension;
        final UUID uuid;
        final long until;
        Pending(ResourceKey<Level> dimension, UUID uuid, long until) {
            this.dimension = dimension;
            this.uuid = uuid;
            this.until = until;
        }
    }
}
