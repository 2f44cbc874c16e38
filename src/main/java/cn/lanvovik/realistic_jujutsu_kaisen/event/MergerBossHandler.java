/*
 * Strengthens each MergerCursedSpiritEntity on every server tick, then runs AISukunaProcedure as
 * its AI. The tick makes three checks in order: a reverse-technique heal when hurt in combat, a
 * permanent SIMPLE_DOMAIN, and a domain expansion in combat. Both cooldowns are stored in
 * persistent data as absolute game times, and a missing key reads as 0, so the first check after
 * spawning passes. Combat means the entity, as a Mob, has a target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AISukunaProcedure;
import net.mcreator.jujutsucrafts.entity.MergerCursedSpiritEntity;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 融合咒灵专属增强。
 * <p>
 * 默认即开启简易领域（{@link JujutsucraftModMobEffects#SIMPLE_DOMAIN}）；战斗中展开 20 秒领域，
 * 结束后间隔 30 秒可再次展开；战斗中血量低于 70% 时施加反转术式 5 秒，之后冷却 15 秒。
 * <p>
 * 每 tick 还会调用 {@link AISukunaProcedure} 执行宿傩 AI 逻辑。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MergerBossHandler {

    /** 领域结束后的间隔: 600 tick (30 秒)。*/
    private static final int DOMAIN_INTERVAL = 600;
    /** 领域持续: 20 秒 (raw tick)。*/
    private static final int DOMAIN_DURATION = 400;
    /** 下次可展开领域的游戏时间 (持久数据键)。*/
    private static final String KEY_DOMAIN_CD = "rjjk_merger_domain_cd_until";
    /** REVERSE 触发阈值: 血量低于 70%。*/
    private static final double REVERSE_HEAL_HP_RATIO = 0.70;
    /** REVERSE 每次持续 100 ticks (5 秒)。*/
    private static final int REVERSE_DURATION = 100;
    /** REVERSE 触发后冷却 300 ticks (15 秒)。*/
    private static final int REVERSE_COOLDOWN = 300;
    private static final String KEY_REVERSE_CD = "rjjk_merger_reverse_cd_until";

    private MergerBossHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof MergerCursedSpiritEntity entity)) return;
        // Client-side ticks are skipped, so effects and cooldown times are written only on the
        // server.
        if (entity.m_9236_().f_46443_) return;

        // —— 战斗中血量低于 70% 且不在冷却: 施加反转术式, 持续 + 冷却期间不再触发 ——
        if (inCombat(entity)
                && entity.m_21223_() < entity.m_21233_() * REVERSE_HEAL_HP_RATIO
                && !entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
                && entity.m_9236_().m_46467_() >= entity.getPersistentData().m_128454_(KEY_REVERSE_CD)) {
            // For example, with 200 max health the heal fires below 140 health. At game time 1000
            // the effect lasts until 1100 and the cooldown is stored as 1400, so it can fire again
            // 15 seconds after it ends.
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(),
                    REVERSE_DURATION, 0, false, false), null);
            long until = entity.m_9236_().m_46467_() + REVERSE_DURATION + REVERSE_COOLDOWN;
            entity.getPersistentData().m_128356_(KEY_REVERSE_CD, until);
        }

        // —— 默认即开启简易领域: 只要 SIMPLE_DOMAIN 不存在就立即赋予 ——
        if (!entity.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
                    -1, 0, false, false), null);
        }

        // —— 战斗中且领域冷却结束: 展开 20 秒领域 ——
        if (!entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && inCombat(entity)
                && entity.m_9236_().m_46467_() >= entity.getPersistentData().m_128454_(KEY_DOMAIN_CD)) {
            entity.m_147215_(new MobEffectInstance(
                    JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                    DOMAIN_DURATION, 0, false, false), null);
            // For example, at game time 1000 the domain ends at 1400 and the next one is allowed
            // from 2000, which leaves the 600-tick gap after the end.
            long nextCd = entity.m_9236_().m_46467_() + DOMAIN_DURATION + DOMAIN_INTERVAL;
            entity.getPersistentData().m_128356_(KEY_DOMAIN_CD, nextCd);
        }

        // 调用宿傩 AI 行为逻辑 (AISukunaProcedure)
        AISukunaProcedure.execute(
                entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
    }

    /** Entity 正在战斗状态 = 任意 Mob 有目标。 */
    private static boolean inCombat(LivingEntity entity) {
        // Only a Mob with a non-null target counts as in combat; any other living entity never
        // does.
        if (entity instanceof Mob mob) {
            return mob.m_5448_() != null;
        }
        return false;
    }
}
