/*
 * onRepair is the server entry for repairing a technique meltdown. It refuses, with a message,
 * unless UNSTABLE or CANCEL_CURSED_TECHNIQUE is active and BRAIN_DAMAGE is not. It then strips the
 * three meltdown effects and grows BRAIN_FATIGUE by 1600 ticks, swapping it for level-3
 * BRAIN_DAMAGE once the total would pass 4800. The running total exists only as the effect's
 * remaining duration. onZoneAdded treats a ZONE effect added with exactly 6000 ticks as a black
 * flash, which shortens fatigue through onBlackFlash and then calls
 * BlackFlashAwakeningHandler.onBlackFlash.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 术式熔断修复逻辑。
 * <p>
 * 玩家在熔断状态下修复时:
 * <ul>
 *   <li>清除 UNSTABLE / CANCEL_CURSED_TECHNIQUE / CURSED_TECHNIQUE 三种状态</li>
 *   <li>累积大脑疲劳: 每次 +1600 tick</li>
 *   <li>累计超过 4800 时触发脑损伤惩罚: 施加300s的3级 BRAIN_DAMAGE</li>
 * </ul>
 * 黑闪发生时由 {@link #onZoneAdded} 扣减 400 tick (-20 秒)。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class MeltdownRepairHandler {

    /** 每次修复累加的大脑疲劳时长 (tick) */
    private static final int BRAIN_FATIGUE_GAIN = 1600;
    /** 触发大脑损伤惩罚的累计阈值 */
    private static final int BRAIN_DAMAGE_AFTER_TICKS = 4800;
    /** 大脑损伤持续时长 (tick) */
    private static final int BRAIN_DAMAGE_DURATION = 6000;
    /** 大脑损伤等级 (0-indexed, 2 = 3级) */
    private static final int BRAIN_DAMAGE_AMPLIFIER = 2;
    /** 黑闪时扣减的大脑疲劳时长 (tick) */
    private static final int BLACK_FLASH_REDUCE = 400;
    /**
     * onRepair deletes this key on every successful repair.
     */
    private static final String ACCUM_KEY = "rjjk_brain_fatigue_accum";

    private MeltdownRepairHandler() {}

    /** 术式熔断修复的服务端入口。 */
    public static void onRepair(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;

        boolean hasMeltdown = player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                || player.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        boolean hasBrainDamage = player.m_21023_(JujutsucraftModMobEffects.BRAIN_DAMAGE.get());

        // The meltdown check comes before the brain-damage check, so a player with neither effect
        // gets the no-meltdown message.
        if (!hasMeltdown) {
            player.m_213846_(Component.m_237113_("§7术式熔断修复: 身上没有术式熔断效果, 无法使用。"));
            return;
        }
        if (hasBrainDamage) {
            player.m_213846_(Component.m_237113_("§7术式熔断修复: 大脑已受损伤, 无法使用。"));
            return;
        }

        // 清除熔断三配件：unstable / cc_technique / cursed_technique
        player.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        player.m_21195_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get());
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());

        // 清除大脑疲劳累积记录
        player.getPersistentData().m_128473_(ACCUM_KEY);

        // 累积大脑疲劳 +1600 tick (80秒)
        MobEffect brainFatigue = ModMobEffects.BRAIN_FATIGUE.get();
        // The accumulator is the fatigue effect's remaining duration. For example, 3300 left plus
        // 1600 gives 4900, which is over 4800 and causes brain damage. 3200 left plus 1600 gives
        // exactly 4800, which is not greater, so the fatigue is simply set to 4800. With no
        // fatigue, the result is 1600.
        int remaining = player.m_21023_(brainFatigue) ? player.m_21124_(brainFatigue).m_19557_() : 0;
        int newDuration = remaining + BRAIN_FATIGUE_GAIN;

        if (newDuration > BRAIN_DAMAGE_AFTER_TICKS) {
            // 累计 > 240s: 大脑受损, 施加3级6000t脑损伤
            player.m_21195_(brainFatigue);
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.BRAIN_DAMAGE.get(),
                    BRAIN_DAMAGE_DURATION,
                    BRAIN_DAMAGE_AMPLIFIER,
                    false, false));
            player.m_213846_(Component.m_237113_("§4大脑因过度修复受损! 获得 300s 的 3 级脑损伤。"));
        } else {
            // Removing first makes the new instance carry exactly the computed duration instead of
            // being merged with the old one.
            player.m_21195_(brainFatigue);
            player.m_7292_(new MobEffectInstance(brainFatigue, newDuration, 0, false, false));
            player.m_213846_(Component.m_237113_("§b术式熔断修复成功, 但大脑开始疲劳..."));
        }
    }

    /**
     * 监听玩家获得持续 6000 tick 的 ZONE 效果 = 黑闪发生。
     * 扣减大脑疲劳 400 tick (20秒)。
     */
    @SubscribeEvent
    public static void onZoneAdded(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) return;
        // Only a ZONE instance of exactly 6000 ticks counts; any other duration is ignored.
        if (instance.m_19544_() == JujutsucraftModMobEffects.ZONE.get()
                && instance.m_19557_() == 6000) {
            onBlackFlash(player);
            // 联动黑闪觉醒处理
            BlackFlashAwakeningHandler.onBlackFlash(player);
        }
    }

    /** 黑闪时的大脑疲劳扣减。*/
    public static void onBlackFlash(ServerPlayer player) {
        if (player.m_9236_().f_46443_) return;

        MobEffect brainFatigue = ModMobEffects.BRAIN_FATIGUE.get();
        // Without active fatigue, a black flash changes nothing here.
        if (!player.m_21023_(brainFatigue)) return;

        // For example, 1000 remaining gives 600, which is re-applied. 300 remaining gives -100,
        // which clears the effect.
        int reduced = player.m_21124_(brainFatigue).m_19557_() - BLACK_FLASH_REDUCE;
        if (reduced <= 0) {
            player.m_21195_(brainFatigue);
            player.m_213846_(Component.m_237113_("§b黑闪清空了你的大脑疲劳。"));
        } else {
            // Removing first is needed, because adding the same effect at the same amplifier does
            // not shorten a longer duration that is already running.
            player.m_21195_(brainFatigue);
            player.m_7292_(new MobEffectInstance(brainFatigue, reduced, 0, false, false));
            player.m_213846_(Component.m_237113_("§b黑闪驱散了一部分大脑疲劳。"));
        }
    }
}
