/*
 * Declares the mod's game rule keys as static constants and offers readers for them. Every key is
 * created during class loading with the category from jjkrCategory, so they all share one
 * category. The readers return false or 0 unless given a non-null level whose f_46443_ flag is
 * clear. The cooldown reader also clamps its integer into 0..3.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * 真实咒术回战 数值小更新 — 游戏规则
 *
 * <p>在「JJKR」分类（不存在时回退到「杂项」MISC）下注册规则：
 * 六眼反转、咒力肉体强化、术式冷却、术式强化破坏、咒术生物生成、快速体术、领域增幅。
 *
 * <p>仅在服务端读取；客户端或空世界一律返回默认的关闭/0。
 */
public final class JJKRGameRules {

    /**
     * Cached category; it has no initializer, so no static assignment overwrites the value that
     * the key initializers below store when they call jjkrCategory during class loading.
     */
    private static GameRules.Category jjkrCategory;

    /**
     * Default false; read through isSixEyesLimitless, like each boolean key below is read through
     * its own is… method.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SIX_EYES_LIMITLESS =
            GameRules.m_46189_("six_eyes_limitless", jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> CURSED_ENERGY_BODY_ENHANCE =
            GameRules.m_46189_("cursed_energy_body_enhance", jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    /** 冷却模式，读取时限制在 0~3 */
    public static final GameRules.Key<GameRules.IntegerValue> CURSED_TECHNIQUE_COOLDOWN =
            GameRules.m_46189_("cursed_technique_cooldown", jjkrCategory(), GameRules.IntegerValue.m_46312_(0));

    public static final GameRules.Key<GameRules.BooleanValue> DESTRUCTION_ENHANCE =
            GameRules.m_46189_("destruction_enhance", jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    /** 咒术生物自然生成：默认关闭 */
    public static final GameRules.Key<GameRules.BooleanValue> JUJUTSU_CREATURE_SPAWN =
            GameRules.m_46189_("jujutsu_creature_spawn", jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> QUICK_TAIJUTSU =
            GameRules.m_46189_("quick_taijutsu", jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    /** 领域增幅：默认开启 */
    public static final GameRules.Key<GameRules.BooleanValue> DOMAIN_ENHANCE =
            GameRules.m_46189_("domain_enhance", jjkrCategory(), GameRules.BooleanValue.m_46250_(true));

    private JJKRGameRules() {
    }

    /** 获取 JJKR 规则分类，该枚举值不存在时使用 MISC */
    public static GameRules.Category jjkrCategory() {
        // Runs the lookup at most once, because both outcomes store a non-null value.
        if (jjkrCategory == null) {
            try {
                // Succeeds only if the Category enum has a constant named JJKR; otherwise the
                // IllegalArgumentException path caches MISC so later calls don't retry.
                jjkrCategory = GameRules.Category.valueOf("JJKR");
            } catch (IllegalArgumentException e) {
                jjkrCategory = GameRules.Category.MISC;
            }
        }
        return jjkrCategory;
    }

    /** 触发静态类加载，从而注册上述规则 */
    public static void touch() {
        // Reading two static fields forces class initialization, which creates all seven keys; the
        // condition's result is ignored.
        if (SIX_EYES_LIMITLESS != null && CURSED_ENERGY_BODY_ENHANCE != null) {
            // no-op
        }
    }

    private static boolean get(Level level, GameRules.Key<GameRules.BooleanValue> key) {
        // A null level, or one with f_46443_ set, yields false without touching the game rules.
        if (level == null || level.f_46443_) return false;
        return level.m_46469_().m_46207_(key);
    }

    private static int getInt(Level level, GameRules.Key<GameRules.IntegerValue> key) {
        // Same guard as get, with 0 as the fallback.
        if (level == null || level.f_46443_) return 0;
        return level.m_46469_().m_46215_(key);
    }

    public static boolean isSixEyesLimitless(Level level) { return get(level, SIX_EYES_LIMITLESS); }

    public static boolean isBodyEnhance(Level level) { return get(level, CURSED_ENERGY_BODY_ENHANCE); }

    public static boolean isDestructionEnhance(Level level) { return get(level, DESTRUCTION_ENHANCE); }

    public static boolean isJujutsuCreatureSpawn(Level level) { return get(level, JUJUTSU_CREATURE_SPAWN); }

    public static boolean isQuickTaijutsu(Level level) { return get(level, QUICK_TAIJUTSU); }

    public static boolean isDomainEnhance(Level level) { return get(level, DOMAIN_ENHANCE); }

    public static int getCurseCooldownMode(Level level) {
        // Examples: a stored -2 gives 0, 7 gives 3, 2 stays 2; a null or flagged level already
        // gives 0.
        int v = getInt(level, CURSED_TECHNIQUE_COOLDOWN);
        if (v < 0) return 0;
        return Math.min(v, 3);
    }
}
