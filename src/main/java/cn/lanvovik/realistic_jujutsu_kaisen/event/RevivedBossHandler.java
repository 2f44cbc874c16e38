/*
 * Drives the friend-or-enemy state of three revivable boss types through two persistent flags:
 * REVIVED_KEY marks a boss as revived and HOSTILE_KEY flips it to enemy. While only REVIVED_KEY is
 * set, the tick handler drops any player target. The first player-caused hurt sets HOSTILE_KEY,
 * targets that player and ends the tick clearing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 被玩家复活的 Boss：
 *   - 朋友状态下：永不把玩家设为攻击目标。
 *   - 敌人状态下（首次被玩家攻击后永久转敌）：以攻击者为目标。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class RevivedBossHandler {

    public static final String REVIVED_KEY = "rjjk_revived_by_player";
    public static final String HOSTILE_KEY = "rjjk_revived_hostile";

    private RevivedBossHandler() {}

    /**
     * Only these three classes take part, and every handler returns early for any other entity.
     */
    public static boolean isRevivableBoss(LivingEntity entity) {
        return entity instanceof DarkJogoEntity
                || entity instanceof CarbonHanamiEntity
                || entity instanceof ChicxulubDagonEntity;
    }

    public static boolean isRevived(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(REVIVED_KEY);
    }

    /** 朋友状态：不主动把玩家设为仇恨目标。 */
    public static boolean isRevivedPassive(LivingEntity entity) {
        return isRevived(entity) && !entity.getPersistentData().m_128471_(HOSTILE_KEY);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!isRevivableBoss(entity)) return;
        if (!isRevivedPassive(entity)) return;
        // 朋友状态：永远清除对玩家的仇恨，不主动攻击玩家。
        if (entity instanceof Mob mob) {
            // Non-player targets are kept, so a friendly boss can still fight mobs.
            LivingEntity target = mob.m_5448_();
            if (target instanceof Player) {
                mob.m_6710_(null);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        if (!isRevivableBoss(victim)) return;
        if (!isRevived(victim)) return;
        // Once the boss is hostile, this handler does nothing more, so later hits do not retarget
        // it to another player.
        if (victim.getPersistentData().m_128471_(HOSTILE_KEY)) return;
        // Damage whose m_7639_ source is not a player leaves the boss friendly.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;

        // 首次被玩家攻击：永久转敌。
        victim.getPersistentData().m_128379_(HOSTILE_KEY, true);
        if (victim instanceof Mob mob) {
            mob.m_6710_(player);
        }
    }
}
