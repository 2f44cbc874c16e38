/*
 * Removes cooldown effects from living entities on each server-side tick, according to a
 * cooldown-mode game rule. Five jujutsucraft cooldown effects and three from the minepiece
 * namespace are looked up on first use and cached in static arrays. Mode 0 does nothing, and mode
 * 3 strips only the first two jujutsucraft effects, from players only. Mode 2 strips everything
 * except the jujutsucraft guard cooldown from every living entity, and any other mode does the
 * same for players only.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 按冷却模式游戏规则清除生物术式技能的冷却效果。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CurseCooldownHandler {

    // 冷却效果缓存 —— 首次使用时才从 RegistryObject 解析。
    private static final net.minecraftforge.registries.RegistryObject<MobEffect>[] COOLDOWN_EFFECT_REFS = new net.minecraftforge.registries.RegistryObject[]{
        JujutsucraftModMobEffects.COOLDOWN_TIME,
        JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT,
        JujutsucraftModMobEffects.COOLDOWN_TIME_BACK_STEP,
        JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN,
        JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD
    };
    /**
     * The order matches COOLDOWN_EFFECT_REFS; clearUniversalTechniqueCooldown depends on
     * COOLDOWN_TIME and COOLDOWN_TIME_COMBAT being indexes 0 and 1.
     */
    private static MobEffect[] resolvedEffects;
    private static MobEffect[] cooldownEffects() {
        MobEffect[] r = resolvedEffects;
        // The field is read once into r, and the array is stored only after it is fully filled.
        if (r == null) {
            r = new MobEffect[COOLDOWN_EFFECT_REFS.length];
            for (int i = 0; i < r.length; i++) r[i] = COOLDOWN_EFFECT_REFS[i].get();
            resolvedEffects = r;
        }
        return r;
    }

    // 静态工具类，禁止实例化
    private CurseCooldownHandler() {
    }

    /**
     * 实体 tick 事件处理器（仅服务端）：按冷却模式清除冷却效果。
     * 
     * @param event 实体tick事件
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // 获取tick事件的实体
        LivingEntity entity = event.getEntity();
        
        // 客户端不处理，仅在服务端执行具体逻辑
        if (entity.m_9236_().f_46443_) {
            return;
        }

        // 冷却模式 0=不动原版冷却 / 2=所有生物清冷却 / 3=仅清通用术式冷却；其他模式仅玩家清冷却。
        //   - 清冷却时：清除除 COOLDOWN_TIME_GUARD 外的 4 种原版冷却效果 + minepiece 的三种冷却。
        //   - 3：仅清前两种原版冷却（COOLDOWN_TIME / COOLDOWN_TIME_COMBAT），且只对玩家。
        int mode = JJKRGameRules.getCurseCooldownMode(entity.m_9236_());
        // Mode 0 returns before any effect lookup happens.
        if (mode == 0) return;
        if (mode == 3) {
            // Mode 3 only applies to players.
            if (entity instanceof Player) clearUniversalTechniqueCooldown(entity);
            return;
        }
        // mode 2 下所有生物都清冷却；其他模式仅玩家清。
        if (mode == 2 || entity instanceof Player) {
            for (MobEffect eff : cooldownEffects()) {
                // The guard cooldown sits in the cached array but is skipped by an identity check
                // against a fresh get() on each pass.
                if (eff == JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()) continue;
                if (entity.m_21023_(eff)) entity.m_21195_(eff);
            }
            // All three minepiece effects are removed in the same cases, including its guard
            // cooldown, unlike the jujutsucraft guard.
            clearMinepieceCooldowns(entity);
        }
    }

    // ==== minepiece 冷却效果 ====
    // 按 effect ID 从注册表解析，未装该 mod 时为 null（安全跳过）。
    private static final net.minecraft.resources.ResourceLocation[] MINEPIECE_COOLDOWN_IDS = {
        new net.minecraft.resources.ResourceLocation("minepiece", "cooldown_time_guard"),
        new net.minecraft.resources.ResourceLocation("minepiece", "cooldown_time_combat"),
        new net.minecraft.resources.ResourceLocation("minepiece", "cooldown_time_second")
    };
    // 解析延迟到首次使用时。
    private static MobEffect[] resolvedMinepieceEffects;
    private static MobEffect[] minepieceCooldownEffects() {
        MobEffect[] r = resolvedMinepieceEffects;
        if (r == null) {
            r = new MobEffect[MINEPIECE_COOLDOWN_IDS.length];
            // The result is cached after the first call, so a later registry lookup never replaces
            // it.
            for (int i = 0; i < r.length; i++) r[i] = ForgeRegistries.MOB_EFFECTS.getValue(MINEPIECE_COOLDOWN_IDS[i]);
            resolvedMinepieceEffects = r;
        }
        return r;
    }
    private static void clearMinepieceCooldowns(LivingEntity entity) {
        for (MobEffect eff : minepieceCooldownEffects()) {
            // Null entries, for ids the registry did not resolve, are skipped.
            if (eff != null && entity.m_21023_(eff)) entity.m_21195_(eff);
        }
    }

    /** 清"通用术式"的冷却：移除 COOLDOWN_TIME / COOLDOWN_TIME_COMBAT 两种原版冷却，
     *  其余三种原版冷却保留。 */
    private static void clearUniversalTechniqueCooldown(LivingEntity entity) {
        MobEffect[] effs = cooldownEffects();
        // The bound also checks effs.length; by array order, indexes 0 and 1 are COOLDOWN_TIME and
        // COOLDOWN_TIME_COMBAT.
        for (int i = 0; i < 2 && i < effs.length; i++) {
            MobEffect eff = effs[i];
            if (eff != null && entity.m_21023_(eff)) {
                entity.m_21195_(eff);
            }
        }
    }
}
