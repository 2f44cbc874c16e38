/*
 * In curse cooldown mode 3, replaces the shared cooldown effects with a cooldown per skill. When
 * COOLDOWN_TIME or COOLDOWN_TIME_COMBAT is added to a server player, or recordCast is called, the
 * effect's duration becomes an absolute world-tick expiry in COOLDOWNS. The key is the player UUID
 * plus a skill id built from the capability variables. The effect is queued in PENDING_REMOVALS
 * and removed at the end of that player's tick. isPlayerSkillCooling then checks only the current
 * skill's expiry. In any other mode, every entry point returns early.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 独立冷却模式（curseCooldownMode = 3）。
 *
 * <p>在该模式下，一旦 {@code COOLDOWN_TIME} 或 {@code COOLDOWN_TIME_COMBAT} 被加到玩家身上，
 * 就把其时长按 {@code (技能 id, 过期世界 tick)} 记录下来并移除该 effect，
 * 冷却改为按单个技能独立判定。
 *
 * <p>当前技能取自 capability 变量 {@code PlayerCurseTechnique} / {@code PlayerSelectCurseTechnique}。
 *
 * <p>非独立模式下不做任何事。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class IndependentCooldownHandler {

    /** playerUUID -> (skillId -> 过期世界 tick)。 */
    private static final Map<UUID, Map<Double, Long>> COOLDOWNS = new ConcurrentHashMap<>();

    /** playerUUID -> effects to remove at the end of that player's tick. */
    private static final Map<UUID, Set<MobEffect>> PENDING_REMOVALS = new ConcurrentHashMap<>();

    private IndependentCooldownHandler() {}

    /**
     * Also false on the client side, so the maps are only filled on the server.
     */
    private static boolean isIndependentMode(ServerPlayer player) {
        return player.m_9236_() != null && !player.m_9236_().f_46443_
                && JJKRGameRules.getCurseCooldownMode(player.m_9236_()) == 3;
    }

    /**
     * 拦截施加到玩家身上的总冷却：以本次新增 effect 的时长记录当前技能的独立冷却，随后移除该 effect。
     */
    @SubscribeEvent
    public static void onUniversalCooldownAdded(net.minecraftforge.event.entity.living.MobEffectEvent.Added event) {
        LivingEntity living = event.getEntity();
        if (!(living instanceof ServerPlayer player)) return;
        if (!isIndependentMode(player)) return;

        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) return;
        MobEffect applied = instance.m_19544_();
        if (applied != JujutsucraftModMobEffects.COOLDOWN_TIME.get()
                && applied != JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) return;

        // Uses the duration of the instance just added, not any duration already on the player.
        recordCastAndRemove(player, applied, instance.m_19557_());
    }

    /**
     * 记录当前技能的独立冷却，再移除该冷却 effect。
     */
    private static void recordCastAndRemove(ServerPlayer player, MobEffect effect, int duration) {
        // Below 1 means no valid technique. Nothing is recorded and nothing is queued, so the
        // shared effect stays on and works as usual.
        double skillId = currentSkillId(player);
        if (skillId < 1) return;
        if (duration <= 0) return;
        // The expiry is absolute: at world time 1000 with a duration of 200 the entry is 1200, and
        // the skill counts as cooling while the time is below 1200.
        long worldTime = player.m_9236_().m_46467_();
        // put replaces any earlier expiry for the same skill, so the newest cast decides.
        COOLDOWNS.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>())
                .put(skillId, worldTime + duration);
        // Removing the shared effect lets other skills be cast while this skill's own entry is
        // still cooling; removal waits until the end of the player's tick, after the effect is in place.
        PENDING_REMOVALS.computeIfAbsent(player.m_20148_(), k -> ConcurrentHashMap.newKeySet()).add(effect);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Removal waits for the END phase of the player's tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Taking the whole set out of the map removes each queued effect once and keeps
        // PENDING_REMOVALS from growing.
        Set<MobEffect> pending = PENDING_REMOVALS.remove(player.m_20148_());
        if (pending != null) pending.forEach(player::m_21195_);
    }

    /**
     * 独立模式下记录本次释放的技能冷却：以玩家当前身上的 COOLDOWN_TIME / COOLDOWN_TIME_COMBAT 的剩余时长为准。
     */
    public static void recordCast(ServerPlayer player) {
        if (!isIndependentMode(player)) return;
        MobEffect ce = JujutsucraftModMobEffects.COOLDOWN_TIME.get();
        MobEffect cb = JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get();
        MobEffect effect = null;
        // When both effects are present, COOLDOWN_TIME wins.
        if (player.m_21023_(ce)) effect = ce;
        else if (player.m_21023_(cb)) effect = cb;
        if (effect == null) return;
        MobEffectInstance instance = player.m_21124_(effect);
        int duration = instance != null ? instance.m_19557_() : 0;
        // No positive remaining duration means there is nothing to record.
        if (duration <= 0) return;
        recordCastAndRemove(player, effect, duration);
    }

    /**
     * Returns false outside mode 3, with no entries, with no valid skill, or when the skill has no
     * expiry.
     */
    public static boolean isPlayerSkillCooling(ServerPlayer player) {
        if (!isIndependentMode(player)) return false;
        Map<Double, Long> map = COOLDOWNS.get(player.m_20148_());
        if (map == null || map.isEmpty()) return false;
        double skillId = currentSkillId(player);
        if (skillId < 1) return false;
        long worldTime = player.m_9236_().m_46467_();
        Long expiry = map.get(skillId);
        if (expiry == null) return false;
        // Expired entries are only deleted here, when their skill is checked. Entries for skills
        // that are never checked again stay in the map.
        if (worldTime >= expiry) {
            map.remove(skillId);
            return false;
        }
        return true;
    }

    /** 技能 id = 术式 id*100 + 选择序号；术式无效时返回 0。 */
    private static double currentSkillId(ServerPlayer player) {
        // Single-element arrays let the capability lambda write results. If the capability is
        // absent, both stay 0 and the method returns 0.
        final double[] tech = {0};
        final double[] select = {0};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // SecondTechnique chooses which technique variable forms the id.
            tech[0] = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            select[0] = vars.PlayerSelectCurseTechnique;
        });
        if (tech[0] < 1 || select[0] < 0) return 0;
        // For example, technique 5 with selection 3 gives 503.
        return tech[0] * 100 + select[0];
    }
}
