/*
 * Keeps a permanent regeneration effect on entities whose persistent data carries the CursedSpirit
 * flag, and scales its amplifier with their strength level. On each living tick, unless the
 * level's f_46443_ flag is set, it reads the strength level and maps it through regenAmplifierFor
 * to amplifier 0, 1 or 2. It reapplies regeneration only when none is present, the present one is
 * weaker, or its duration is not -1.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 诅咒灵根据力量效果等级获得常驻再生:
 * <ul>
 *     <li>力量等级 &lt; 9 时常驻 再生 I;</li>
 *     <li>力量等级 9~25 时常驻 再生 II;</li>
 *     <li>力量等级 &gt; 25 时常驻 再生 III.</li>
 * </ul>
 * 每 tick 根据当前力量等级检查: 已有常驻再生且等级不低于目标时不处理, 否则施加新的常驻再生.
 * 只作用于持久数据带 CursedSpirit 标记的实体.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedSpiritRegenHandler {
    private CursedSpiritRegenHandler() {
    }

    /**
     * These thresholds apply to the level, not the amplifier: levels 9 through 25 inclusive give
     * amplifier 1, and 26 or more give 2.
     */
    private static final int MID_STRENGTH = 9;
    private static final int HIGH_STRENGTH = 25;

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!isCursedSpirit(entity)) return;

        int targetAmp = regenAmplifierFor(strengthLevel(entity));

        MobEffectInstance current = entity.m_21124_(MobEffects.f_19605_);
        // Skipping requires both a high enough amplifier and the -1 duration. A permanent effect
        // above the target is kept, so the amplifier never drops when strength falls. A timed
        // effect of any strength is replaced, so amplifier 2 lasting 100 ticks against target 1
        // becomes a permanent amplifier 1.
        if (current != null
                && current.m_19564_() >= targetAmp
                && current.m_19557_() == -1) {
            return;
        }

        // 时长 -1 为常驻; 不显示粒子, 保留图标.
        entity.m_147215_(new MobEffectInstance(MobEffects.f_19605_, -1,
                targetAmp, false, false, true), null);
    }

    /**
     * For example, level 0 (no strength) through 8 gives 0, level 9 gives 1, level 25 still gives
     * 1, and level 26 gives 2.
     */
    private static int regenAmplifierFor(int strengthLevel) {
        if (strengthLevel < MID_STRENGTH) return 0;
        if (strengthLevel <= HIGH_STRENGTH) return 1;
        return 2;
    }

    /** 返回力量等级 (无力量效果时为 0). */
    private static int strengthLevel(LivingEntity entity) {
        MobEffectInstance strength = entity.m_21124_(MobEffects.f_19600_);
        // Adding one makes amplifier 0 count as level 1, so any strength effect is distinguishable
        // from having none.
        return strength != null ? strength.m_19564_() + 1 : 0;
    }

    private static boolean isCursedSpirit(LivingEntity entity) {
        // The CursedSpirit key in persistent data is the only test; the entity's type plays no
        // part.
        return entity.getPersistentData().m_128471_("CursedSpirit");
    }
}
