/*
 * Declares two boolean game rule keys in the shared category from JJKRGameRules.jjkrCategory, both
 * defaulting to false, and reads them only for a non-null level whose f_46443_ flag is clear.
 * touch reads both fields to force class loading, which creates the keys.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * 真实咒术回战 魔虚罗规则
 *
 * <p>两个布尔游戏规则，注册在 JJKR 规则分类下：
 * <ul>
 *   <li>{@link #MAHORAGA_COMPLETE} — 完整魔虚罗</li>
 *   <li>{@link #MAHORAGA_ADAPTATION_RETENTION} — 适应留存</li>
 * </ul>
 *
 * <p>仅在服务端读取；客户端或空世界返回 false。
 */
public final class MahoragaRule {

    public static final GameRules.Key<GameRules.BooleanValue> MAHORAGA_COMPLETE =
            GameRules.m_46189_("mahoraga_complete", JJKRGameRules.jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    public static final GameRules.Key<GameRules.BooleanValue> MAHORAGA_ADAPTATION_RETENTION =
            GameRules.m_46189_("mahoraga_adaptation_retention", JJKRGameRules.jjkrCategory(), GameRules.BooleanValue.m_46250_(false));

    private MahoragaRule() {
    }

    /** 触发静态类加载，从而注册上述规则 */
    public static void touch() {
        if (MAHORAGA_COMPLETE != null && MAHORAGA_ADAPTATION_RETENTION != null) {
            // no-op
        }
    }

    public static boolean isComplete(Level level) {
        // A null level, or one with f_46443_ set, gives false; isRetention uses the same guard.
        if (level == null || level.f_46443_) return false;
        return level.m_46469_().m_46207_(MAHORAGA_COMPLETE);
    }

    public static boolean isRetention(Level level) {
        if (level == null || level.f_46443_) return false;
        return level.m_46469_().m_46207_(MAHORAGA_ADAPTATION_RETENTION);
    }
}
