/*
 * Runs a player-centred rule field on the server and enforces its rules on nearby living entities.
 * At the start of each server tick, every player with the field switched on and allowed by the
 * evolution check becomes a caster. Each caster's rule bitmask is OR-merged into every other
 * living entity within 50 blocks, and the merged masks are applied as a forced kill, a position
 * lock, skill-blocking effects or emptied hands. The merged masks are kept in OFFENDERS, which the
 * event hooks read to cancel healing and interactions. Per-entity anchors, prior NoAI flags and
 * hand backups are released once an entity drops out of OFFENDERS, or when a player logs out or
 * dies.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosLawOpenPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosLawStatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ChaosLawHandler {

    /** 玩家持久化数据：规则位掩码 / 结界是否展开。 */
    public static final String RULES_KEY = "rjjk_chaos_law_rules";
    public static final String ACTIVE_KEY = "rjjk_chaos_law_active";

    /**
     * Each rule is bit i of the mask for rule index i in toggleRule; for example, index 3 gives 1
     * << 3 = 8, which is RULE_NO_HEAL.
     */
    public static final int RULE_DEATH = 1;        // 强制死亡
    public static final int RULE_FORBID_MOVE = 2;  // 锁定原位
    public static final int RULE_NO_SKILL = 4;     // 禁止术式
    public static final int RULE_NO_HEAL = 8;      // 禁止治疗
    public static final int RULE_NO_WEAPON = 16;   // 强制收刀
    public static final int RULE_NO_ITEM = 32;     // 禁止持物
    /**
     * Bounds the index accepted by toggleRule, so a stored mask only uses bits for indexes 0 to 5,
     * giving values 0 to 63.
     */
    public static final int RULE_COUNT = 6;

    /**
     * Used both to inflate the search box and for the exact squared-distance check, so the field
     * is a sphere around the caster rather than a cube.
     */
    public static final double RADIUS = 50.0;

    /** 本 tick 各实体累积的"生效规则位掩码"（跨施放者合并）。 */
    private static final Map<UUID, Integer> OFFENDERS = new ConcurrentHashMap<>();
    /** 施放者集合（规则结界内豁免对象）。 */
    private static final Set<UUID> CASTERS = ConcurrentHashMap.newKeySet();

    /** entity uuid → 被锁定的原位坐标 (x, y, z)。仅首次进入时记录。 */
    private static final Map<UUID, double[]> MOVE_ANCHORS = new HashMap<>();
    /** entity uuid → 进入前的 NoAI，解除时还原。 */
    private static final Map<UUID, Boolean> MOVE_PRIOR_NOAI = new HashMap<>();
    /** entity uuid → 被收走的双手物品（原样备份）。 */
    private static final Map<UUID, Map<EquipmentSlot, ItemStack>> STRIPPED_HANDS = new HashMap<>();

    private ChaosLawHandler() {}

    // ---------------- 按键入口 ----------------

    /** 按下键：不潜行尝试开/关场；潜行则请求打开规则选择界面。 */
    public static void handleSkill(ServerPlayer player) {
        // Crouching only reports the current mask to the client's rule screen and leaves the
        // active flag unchanged.
        if (player.isCrouching()) {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ChaosLawOpenPacket(rules(player)));
            return;
        }
        // getBoolean yields false for a missing key, so the first uncrouched use turns the field
        // on.
        boolean on = !player.getPersistentData().getBoolean(ACTIVE_KEY);
        player.getPersistentData().putBoolean(ACTIVE_KEY, on);
        if (on) {
            player.sendSystemMessage(Component.literal("§5[混沌:律] 规则结界已展开 —— 半径 50 格、随你移动，世间万物皆受律令约束。(再次使用收起；潜行使用打开规则界面)"));
        } else {
            player.sendSystemMessage(Component.literal("§7[混沌:律] 规则结界已收起。"));
        }
        // Every client in the caster's dimension is told, so they can show or hide this caster's
        // field.
        broadcastState(player, on);
    }

    /** 客户端请求切换某条规则启用状态（服务端校验进化阶段）。 */
    public static void toggleRule(ServerPlayer player, int ruleIndex) {
        // Out-of-range indexes are dropped before shifting; index 6, for example, would set bit
        // 64, which matches no rule.
        if (ruleIndex < 0 || ruleIndex >= RULE_COUNT) {
            return;
        }
        if (!ChaosEvolutionHandler.canUse(player)) {
            return;
        }
        int bit = 1 << ruleIndex;
        int mask = player.getPersistentData().getInt(RULES_KEY);
        // XOR flips just this rule; mask 5 (death plus no-skill) toggled at index 2 (bit 4)
        // becomes 1.
        mask ^= bit;
        player.getPersistentData().putInt(RULES_KEY, mask);
        // The new mask is sent back so the client screen shows the server's value, including when
        // the toggle was refused and nothing was sent.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChaosLawOpenPacket(mask));
    }

    /** 实体持久化数据中的规则掩码。 */
    private static int rules(LivingEntity entity) {
        // A missing key reads as 0, meaning no rules are set.
        return entity.getPersistentData().getInt(RULES_KEY);
    }

    private static void broadcastState(ServerPlayer player, boolean active) {
        if (player.level() instanceof ServerLevel serverLevel) {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.DIMENSION.with(serverLevel::dimension),
                    new ChaosLawStatePacket(player.getUUID(), active));
        }
    }

    // ---------------- 核心结算 tick ----------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the START phase is handled, so the rules are applied once per tick before the rest
        // of that server tick runs.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        // 1) 收集本 tick 的施放者；被进化封禁的直接关场。
        List<ServerPlayer> casters = new ArrayList<>();
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            if (!p.getPersistentData().getBoolean(ACTIVE_KEY)) {
                continue;
            }
            // A caster who fails the evolution check loses the field here, both in saved data and
            // on every client in that dimension.
            if (!ChaosEvolutionHandler.canUse(p)) {
                p.getPersistentData().putBoolean(ACTIVE_KEY, false);
                broadcastState(p, false);
                continue;
            }
            casters.add(p);
        }
        // Rebuilt from the filtered list each tick, so only current casters are exempt; a player
        // whose field was just switched off is affected by other casters again.
        CASTERS.clear();
        for (ServerPlayer p : casters) {
            CASTERS.add(p.getUUID());
        }

        // 2) 计算各生效实体的规则掩码。
        Map<UUID, Integer> offenders = new HashMap<>();
        Map<UUID, LivingEntity> offenderEntities = new HashMap<>();
        for (ServerPlayer caster : casters) {
            int mask = rules(caster);
            // A caster with no rules still counts as exempt but constrains no one.
            if (mask == 0 || !(caster.level() instanceof ServerLevel level)) {
                continue;
            }
            AABB box = caster.getBoundingBox().inflate(RADIUS);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e.isAlive() && !CASTERS.contains(e.getUUID()))) {
                // The inflated box is only a coarse filter; an entity offset (40, 0, 40) from the
                // caster lies inside the box but has a squared distance of 3200 > 2500, so it is
                // skipped.
                if (e.distanceToSqr(caster) > RADIUS * RADIUS) {
                    continue;
                }
                // Masks from overlapping fields combine; casters with masks 2 and 16 give an
                // entity 18, so it is both pinned and stripped.
                int merged = offenders.getOrDefault(e.getUUID(), 0) | mask;
                offenders.put(e.getUUID(), merged);
                offenderEntities.put(e.getUUID(), e);
            }
        }
        // The shared map is replaced with this tick's result, so the hooks act on the masks
        // computed here until the next tick.
        OFFENDERS.clear();
        OFFENDERS.putAll(offenders);

        // 3) 应用行为约束。
        for (Map.Entry<UUID, Integer> entry : offenders.entrySet()) {
            LivingEntity e = offenderEntities.get(entry.getKey());
            if (e == null || !e.isAlive()) {
                continue;
            }
            int mask = entry.getValue();

            // The death rule takes precedence: the continue skips the lock, skill and strip steps,
            // and any earlier anchor or backup stays until the entity leaves OFFENDERS.
            if ((mask & RULE_DEATH) != 0) {
                // An entity that is already removed or dying is not killed a second time.
                if (!e.isRemoved() && e.getPose() != Pose.DYING && !e.isDeadOrDying()) {
                    ChaosEvolutionHandler.deepKill(e);
                }
                continue;
            }
            // An entity that stays in the field after the move rule is switched off is released at
            // once rather than when it leaves.
            if ((mask & RULE_FORBID_MOVE) != 0) {
                lockInPlace(e);
            } else {
                unlockMove(e);
            }
            if ((mask & RULE_NO_SKILL) != 0) {
                blockSkills(e);
            }
            // Either the weapon rule or the item rule empties both hands; only the item rule also
            // cancels interactions through the hooks below.
            if ((mask & (RULE_NO_WEAPON | RULE_NO_ITEM)) != 0) {
                stripWeapon(e);
            } else {
                restoreWeapon(e);
            }
        }

        // 4) 离开结界的实体（含离线、移动出半径、死亡移除）：释放对应资源。
        restoreDeparted();
    }

    // ---------------- 禁锢：锁定原位 ----------------

    private static void lockInPlace(LivingEntity e) {
        double[] anchor = MOVE_ANCHORS.get(e.getUUID());
        // The anchor is recorded only on the first locked tick, so the entity is pinned to where
        // it entered, not to where it last stood.
        if (anchor == null) {
            anchor = new double[]{e.getX(), e.getY(), e.getZ()};
            MOVE_ANCHORS.put(e.getUUID(), anchor);
            if (e instanceof Mob mob) {
                // The mob's own NoAI value is saved so release does not clear a NoAI flag it
                // already had.
                MOVE_PRIOR_NOAI.put(e.getUUID(), mob.isNoAi());
                mob.setNoAi(true);
                // Stopping navigation and dropping the target halts any path or attack already in
                // progress when the AI is switched off.
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
        }
        // 每 tick 归位（钉死在进入时的坐标）；速度归零，免其惯性/推力逆袭滑动。
        e.setDeltaMovement(Vec3.ZERO);
        // Resetting the position every tick undoes any movement made since the previous tick.
        e.setPos(anchor[0], anchor[1], anchor[2]);
        e.hurtMarked = true; // 强制向客户端同步位置与速度
    }

    private static void unlockMove(LivingEntity e) {
        // Only an entity that was actually anchored is touched; non-mobs have no saved NoAI, so
        // they simply stop being pinned.
        if (MOVE_ANCHORS.remove(e.getUUID()) != null) {
            Boolean prior = MOVE_PRIOR_NOAI.remove(e.getUUID());
            if (prior != null && e instanceof Mob mob) {
                mob.setNoAi(prior);
            }
        }
    }

    // ---------------- 轮锁：术式封禁 ----------------

    private static void blockSkills(LivingEntity e) {
        // 施加咒纹压制类 + 冷却类 + 不稳定，效果持续期间触发不了技能。
        e.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get(), 40, 0, false, false), null);
        // Every effect lasts 40 ticks and is reapplied each tick, so it never lapses while the
        // rule holds and ends at most 40 ticks after it stops; the two false flags mark the
        // effects as non-ambient and hide their particles.
        e.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40, 1, false, false), null);
        e.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 1, false, false), null);
        e.addEffect(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 40, 1, false, false), null);
    }

    // ---------------- 封庙：强制收刀 ----------------

    private static void stripWeapon(LivingEntity e) {
        Map<EquipmentSlot, ItemStack> stripped =
                STRIPPED_HANDS.computeIfAbsent(e.getUUID(), u -> new HashMap<>());
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            // A slot already backed up keeps its first backup; an item that reaches the hand later
            // is dropped at the entity instead of overwriting that backup.
            ItemStack stack = e.getItemBySlot(slot);
            if (stripped.containsKey(slot)) {
                if (!stack.isEmpty()) {
                    e.spawnAtLocation(stack.copy());
                    e.setItemSlot(slot, ItemStack.EMPTY);
                }
                continue;
            }
            if (!stack.isEmpty()) {
                // A copy is stored before the slot is cleared, so the backup is independent of the
                // stack that was in the hand.
                stripped.put(slot, stack.copy());
                e.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    private static void restoreWeapon(LivingEntity e) {
        // The backup is removed before anything is returned, so each item is handed back only
        // once.
        Map<EquipmentSlot, ItemStack> stripped = STRIPPED_HANDS.remove(e.getUUID());
        if (stripped == null) {
            return;
        }
        for (Map.Entry<EquipmentSlot, ItemStack> entry : stripped.entrySet()) {
            // A backup is put back only into an empty slot; if the hand was refilled meanwhile,
            // the backed-up item goes to the inventory or is dropped instead.
            returnStack(e, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Chooses where a stack goes: a dead player drops it, an empty slot takes it back, a player
     * with a filled slot gets it in the inventory, and any other entity drops it.
     */
    private static void returnStack(LivingEntity e, EquipmentSlot slot, ItemStack stack) {
        // A dead player's hands are not carried to the respawned player, so the item is dropped.
        if (e instanceof Player && !e.isAlive()) {
            e.spawnAtLocation(stack);
        } else if (e.getItemBySlot(slot).isEmpty()) {
            e.setItemSlot(slot, stack);
        } else if (e instanceof Player player) {
            player.getInventory().placeItemBackInInventory(stack);
        } else {
            e.spawnAtLocation(stack);
        }
    }

    /** 释放所有已不在生效集合中的实例，按原始 UUID 跨维度找回。 */
    private static void restoreDeparted() {
        if (!MOVE_ANCHORS.isEmpty()) {
            // The keys are copied because releaseEntity removes entries from these HashMaps while
            // the loop runs.
            for (UUID id : new ArrayList<>(MOVE_ANCHORS.keySet())) {
                if (OFFENDERS.containsKey(id)) {
                    continue;
                }
                releaseEntity(id);
            }
        }
        if (!STRIPPED_HANDS.isEmpty()) {
            // Catches entities that only have a hand backup; those already released by the first
            // loop are no longer in STRIPPED_HANDS.
            for (UUID id : new ArrayList<>(STRIPPED_HANDS.keySet())) {
                if (OFFENDERS.containsKey(id)) {
                    continue;
                }
                releaseEntity(id);
            }
        }
    }

    private static void releaseEntity(UUID id) {
        // 无论找不找得回实体，清缓存一律执行。
        MOVE_ANCHORS.remove(id);
        Boolean prior = MOVE_PRIOR_NOAI.remove(id);
        Map<EquipmentSlot, ItemStack> stripped = STRIPPED_HANDS.remove(id);
        // An anchored non-mob with no hand backup has nothing to restore, so the entity search is
        // skipped.
        if (prior == null && stripped == null) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, the caches are still cleared but nothing is restored.
        if (server == null) {
            return;
        }
        // Every dimension is searched because the entity may have changed level; the first living
        // match is restored and the search ends.
        for (ServerLevel level : server.getAllLevels()) {
            Entity ent = level.getEntity(id);
            if (ent instanceof LivingEntity le) {
                if (prior != null && le instanceof Mob mob) {
                    mob.setNoAi(prior);
                }
                if (stripped != null) {
                    for (Map.Entry<EquipmentSlot, ItemStack> entry : stripped.entrySet()) {
                        returnStack(le, entry.getKey(), entry.getValue());
                    }
                }
                return;
            }
        }
    }

    // ---------------- 拦截钩子（供其他处理器查询） ----------------

    /** 实体当前是否受"禁止治疗"规则约束。 */
    public static boolean blocksHeal(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // The value comes from the mask computed at the start of the current tick; an entity with
        // no entry has no rules.
        Integer mask = OFFENDERS.get(entity.getUUID());
        return mask != null && (mask & RULE_NO_HEAL) != 0;
    }

    public static boolean blocksItemUse(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        Integer mask = OFFENDERS.get(entity.getUUID());
        return mask != null && (mask & RULE_NO_ITEM) != 0;
    }

    /**
     * Takes any Entity, so callers holding a non-living entity can still query it.
     */
    public static boolean blocksSkill(Entity entity) {
        if (entity == null) {
            return false;
        }
        Integer mask = OFFENDERS.get(entity.getUUID());
        return mask != null && (mask & RULE_NO_SKILL) != 0;
    }

    // ---------------- 事件拦截 ----------------

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Only server-side heals are cancelled.
        if (event.getEntity().level().isClientSide) return;
        if (blocksHeal(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * HIGHEST priority lets this cancel the event before listeners at normal priority handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Breaking or hitting blocks is also blocked under the item rule.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
        // Item use is only cancelled on the server side.
        if (event.getEntity().level().isClientSide) return;
        if (blocksItemUse(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // ---------------- 同步维护 ----------------

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The joining client is told of every player whose field flag is set, including the
        // joining player's own.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide) {
            return;
        }
        for (ServerPlayer caster : sp.getServer().getPlayerList().getPlayers()) {
            // The check reads only the saved flag, so a caster the evolution check will switch off
            // next tick is still reported as active here.
            if (caster.getPersistentData().getBoolean(ACTIVE_KEY)) {
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new ChaosLawStatePacket(caster.getUUID(), true));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.level().isClientSide) {
            return;
        }
        // The field is switched off at logout, so it is off when the player logs back in.
        if (sp.getPersistentData().getBoolean(ACTIVE_KEY)) {
            sp.getPersistentData().putBoolean(ACTIVE_KEY, false);
            broadcastState(sp, false);
        }
        releaseAllFor(sp.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath()) {
            return; // 跨界传送的克隆也走这里，规则与结界须保留
        }
        CompoundTag src = event.getOriginal().getPersistentData();
        CompoundTag dst = event.getEntity().getPersistentData();
        // Rules survive death only if they were ever set; the active flag is reset below in any
        // case.
        if (src.contains(RULES_KEY)) {
            dst.putInt(RULES_KEY, src.getInt(RULES_KEY));
        }
        // 结界随死亡收起
        dst.putBoolean(ACTIVE_KEY, false);
        // The old entity's UUID is used to clear its caches; its hand backup is dropped at the
        // death spot first.
        Map<EquipmentSlot, ItemStack> stripped = STRIPPED_HANDS.remove(event.getOriginal().getUUID());
        // The backup was removed from the map before this point, so releaseAllFor cannot return
        // these items a second time.
        if (stripped != null) {
            for (ItemStack stack : stripped.values()) {
                event.getOriginal().spawnAtLocation(stack);
            }
        }
        // The dead entity's UUID is used so its anchor and mask entries do not keep matching after
        // respawn.
        releaseAllFor(event.getOriginal().getUUID());
    }

    /** 玩家死亡/下线：释放其禁锢、归还收刀备份并清除规则记录。 */
    private static void releaseAllFor(UUID id) {
        releaseEntity(id);
        // The mask is cleared straight away, so the hooks stop blocking until the next tick
        // recomputes it.
        OFFENDERS.remove(id);
    }
}
