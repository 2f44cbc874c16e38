/*
 * Tracks a per-player stack count, countdown and awakened flag in persistent data. onBlackFlash
 * adds a stack and restarts the countdown, and reaching 7 stacks sets the awakened flag with a
 * 3600-tick countdown. Each server tick decrements the countdown, keeps a Zone effect up while
 * awakened, and clears everything when it runs out; death and respawn also clear it. Each path
 * that changes the state ends in sync, which sends it to that player's client.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.BlackFlashStatePacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * 黑闪觉醒：每次黑闪叠加一层，计时结束前叠满 MAX_STACK 层即觉醒。
 * 觉醒期间维持 Zone 效果，再次黑闪刷新觉醒时间；死亡或重生时重置，
 * 状态通过 {@link BlackFlashStatePacket} 同步给客户端。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class BlackFlashAwakeningHandler {

    private static final String STACK_KEY = "rjjk_bf_stack";
    private static final String TIMER_KEY = "rjjk_bf_timer";
    private static final String AWAKENED_KEY = "rjjk_bf_awakened";

    /** 每次叠加的保持时间(tick) */
    public static final int STACK_TIMER = 300;
    /** 觉醒保持时间(tick) */
    public static final int AWAKEN_TIMER = 3 * 60 * 20;
    public static final int MAX_STACK = 7;

    /** 觉醒期间 Zone 效果的最低等级 */
    private static final int AWAKEN_ZONE_AMP = 2;

    private BlackFlashAwakeningHandler() {}

    // ---- 黑闪命中：叠加或刷新 ----
    public static void onBlackFlash(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;
        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(AWAKENED_KEY)) {
            // 觉醒中：叠层+1并刷新觉醒时间
            data.m_128405_(STACK_KEY, data.m_128451_(STACK_KEY) + 1);
            data.m_128405_(TIMER_KEY, AWAKEN_TIMER);
            sync(player, data);
            return;
        }
        // Example: 6 stored stacks plus one reaches 7 and awakens; below that the 300-tick window
        // restarts, and all stacks drop at once if no hit lands within 15 seconds.
        int stack = Math.min(data.m_128451_(STACK_KEY) + 1, MAX_STACK);
        data.m_128405_(STACK_KEY, stack);
        if (stack >= MAX_STACK) {
            data.m_128379_(AWAKENED_KEY, true);
            data.m_128405_(TIMER_KEY, AWAKEN_TIMER);
        } else {
            data.m_128405_(TIMER_KEY, STACK_TIMER);
        }
        sync(player, data);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        CompoundTag data = player.getPersistentData();
        int timer = data.m_128451_(TIMER_KEY);
        boolean awakened = data.m_128471_(AWAKENED_KEY);
        // Idle players are skipped without a sync.
        if (timer <= 0 && !awakened) return;

        // Pre-decrement, so a stored timer of 1 expires on this tick.
        if (--timer <= 0) {
            // 计时结束：移除觉醒的 Zone 并清除叠层与觉醒状态
            if (awakened) player.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            data.m_128405_(STACK_KEY, 0);
            data.m_128405_(TIMER_KEY, 0);
            data.m_128379_(AWAKENED_KEY, false);
        } else {
            data.m_128405_(TIMER_KEY, timer);
            // 觉醒期间维持至少 AWAKEN_ZONE_AMP 级、持续到计时结束的 Zone 效果
            if (awakened) {
                var zone = player.m_21124_(JujutsucraftModMobEffects.ZONE.get());
                // A higher existing level is kept: a level-4 Zone stays at 4, while a missing Zone
                // gets 2.
                int targetAmp = zone != null ? Math.max(AWAKEN_ZONE_AMP, zone.m_19564_()) : AWAKEN_ZONE_AMP;
                // Re-added only when shorter than the countdown, so the effect lasts until expiry
                // without being reapplied every tick.
                if (zone == null || zone.m_19557_() < timer) {
                    player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), timer, targetAmp, true, true), null);
                }
            }
        }
        // Sent every tick while a countdown or awakening is active.
        sync(player, data);
    }

    // ---- 死亡与重生时重置 ----
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        reset(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        reset(player);
    }

    private static void reset(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128405_(STACK_KEY, 0);
        data.m_128405_(TIMER_KEY, 0);
        data.m_128379_(AWAKENED_KEY, false);
        sync(player, data);
    }

    private static void sync(ServerPlayer player, CompoundTag data) {
        int stack = data.m_128451_(STACK_KEY);
        int timer = data.m_128451_(TIMER_KEY);
        boolean awakened = data.m_128471_(AWAKENED_KEY);
        // Sent as the full length of the current phase, matching the timer value set when that
        // phase began.
        int max = awakened ? AWAKEN_TIMER : STACK_TIMER;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BlackFlashStatePacket(stack, timer, max, awakened));
    }
}
