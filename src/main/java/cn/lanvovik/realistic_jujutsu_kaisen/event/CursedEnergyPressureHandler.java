/*
 * Once every 20 server ticks, each online player pushes slowness V and mining fatigue V onto
 * nearby living entities hostile to them whose power level is at least 10 lower. A static counter
 * paces the checks, and a UUID-keyed map cleared at each check lets a target be hit once per check
 * even when several players qualify. Each hit spawns red curse particles, flags the player as
 * pressing and stores the gap on the target.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.PowerLevelHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedEnergyPressureHandler {

    /** 触发检测半径（格数） */
    private static final double TRIGGER_RADIUS = 12.0;
    /** 触发压制所需的最低"居高临下"咒力差距 */
    private static final double POWER_GAP_THRESHOLD = 10.0;
    /** 每次触发持续的效果时间（tick） */
    private static final int EFFECT_DURATION_TICKS = 60;
    /** 减速/挖掘疲劳效果等级 */
    private static final int SLOW_AMPLIFIER = 4;
    private static final int MINING_FATIGUE_AMPLIFIER = 4;
    /** 检测间隔（tick）——每秒一次 */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /** 每个实体每次检测最多触发"压制"的次数（避免叠加） */
    private static final int MAX_TRIGGER_PER_ENTITY = 1;
    /**
     * Counts end-phase server ticks since the last check; static, so shared by every level.
     */
    private static int tickCounter = 0;
    /** 记录本次检测中已触发过的实体 UUID 及次数（用于去重） */
    private static final Map<UUID, Integer> triggerCount = new HashMap<>();

    /* ═══════════════════ 主循环 ═══════════════════ */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tickCounter++;
        if (tickCounter < CHECK_INTERVAL_TICKS) return;
        tickCounter = 0;

        // 每 20 tick 清理一次触发计数（允许同一实体在下一秒可再次触发）
        triggerCount.clear();

        // Only players are sources, so mobs never press anything here.
        for (Player player : event.getServer().m_6846_().m_11314_()) {
            processEntityPressure(player);
        }
    }

    /**
     * 检测单个实体周围的压制关系。
     * 只允许"高咒力阈值向低阈值"单向压制，不允许反向。
     */
    private static void processEntityPressure(LivingEntity source) {
        Level level = source.m_9236_();
        if (level.m_5776_()) return;

        double sourcePower = PowerLevelHelper.getPowerLevel(source);
        // Sources with zero or negative power press nothing.
        if (sourcePower <= 0.0) return;

        Vec3 center = source.m_20182_();
        // A zero-size box inflated by 12 each way: a 24-block cube centred on the source, so its
        // corners reach beyond 12 blocks.
        AABB searchBox = new AABB(center, center).m_82400_(TRIGGER_RADIUS);

        List<LivingEntity> nearby = level.m_6443_(
                LivingEntity.class, searchBox,
                e -> e != source && e.m_6084_() && isHostileTo(source, e)
        );

        for (LivingEntity target : nearby) {
            UUID targetId = target.m_20148_();
            int count = triggerCount.getOrDefault(targetId, 0);
            // Skips a target already pressed this check by an earlier player.
            if (count >= MAX_TRIGGER_PER_ENTITY) continue;

            double targetPower = PowerLevelHelper.getPowerLevel(target);
            // Example: source 25 against target 14 gives gap 11 and presses; against target 16
            // gives 9 and spares it. A weaker source has a negative gap and never passes.
            double gap = sourcePower - targetPower;

            if (gap >= POWER_GAP_THRESHOLD) {
                applyPressureEffects(target, level);
                triggerCount.put(targetId, count + 1);
                // 在施压者上记录施压状态，在目标上记录咒力差距
                source.getPersistentData().m_128379_("rjjk_pressure_active", true);
                // Overwritten on each hit, so it holds the latest gap.
                target.getPersistentData().m_128347_("rjjk_power_gap", gap);
            }
        }
    }

    /* ═══════════════════ 效果施加 ═══════════════════ */

    private static void applyPressureEffects(LivingEntity target, Level level) {
        // 减速 V + 挖掘疲劳 V
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, EFFECT_DURATION_TICKS,
                SLOW_AMPLIFIER, false, true, true));
        // Amplifier 4 is level V; the 60-tick duration outlasts the 20-tick interval, so a target
        // that stays pressed keeps the effects without a break.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, EFFECT_DURATION_TICKS,
                MINING_FATIGUE_AMPLIFIER, false, true, true));

        // 压制粒子：在目标身上喷射
        if (level instanceof ServerLevel serverLevel) {
            // Ten particles at the target's mid-height, spread by half its width and 0.3 of its
            // height, speed 0.05.
            ParticleOptions particle = JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_RED.get();
            double x = target.m_20185_();
            double y = target.m_20186_() + target.m_20206_() * 0.5;
            double z = target.m_20189_();
            serverLevel.m_8767_(particle, x, y, z, 10,
                    target.m_20205_() * 0.5, target.m_20206_() * 0.3, target.m_20205_() * 0.5, 0.05);
        }
    }

    /* ═══════════════════ 敌对判定 ═══════════════════ */

    /**
     * 判断双方是否为敌对关系。
     */
    private static boolean isHostileTo(LivingEntity source, LivingEntity target) {
        if (source instanceof Player && target instanceof Player) {
            return false; // 玩家间默认友好
        }
        if (source instanceof Mob srcMob && target instanceof Mob tgtMob) {
            // Between two mobs, either one targeting the other counts.
            return srcMob.m_5448_() == target || tgtMob.m_5448_() == source;
        }
        // A mob is hostile to a player only while it targets that player; mobs not targeting them
        // are left alone.
        if (source instanceof Player && target instanceof Mob tgtMob) {
            return tgtMob.m_5448_() == source;
        }
        if (target instanceof Player && source instanceof Mob srcMob) {
            return srcMob.m_5448_() == target;
        }
        return false;
    }
}
