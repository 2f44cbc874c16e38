/*
 * Creates a boolean game rule key named sukuna_gojo_strengthen in the JJKRGameRules category,
 * built from false, and reads it per level; touch() lets callers load the class so the static key
 * is created.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class SukunaGojoRule {
    public static final GameRules.Key<GameRules.BooleanValue> SUKUNA_GOJO_STRENGTHEN = GameRules.m_46189_(
            "sukuna_gojo_strengthen",
            JJKRGameRules.jjkrCategory(),
            GameRules.BooleanValue.m_46250_(false));

    private SukunaGojoRule() {
    }

    public static void touch() {
        // No-op accessor to force class initialization.
    }

    public static boolean isStrengthened(Level level) {
        // A null level, or one with f_46443_ set, gives false without reading the rules; otherwise
        // the level's current rule value is returned.
        return level != null && !level.f_46443_ && level.m_46469_().m_46207_(SUKUNA_GOJO_STRENGTHEN);
    }
}
