/*
 * Declares a second boolean rule key in the same category, but isStrengthened ignores it and
 * enforceDisabled writes false back whenever the rule is found on. The rule can therefore be
 * toggled but never takes effect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class SukunaYutaRule {
    public static final GameRules.Key<GameRules.BooleanValue> SUKUNA_YUTA_STRENGTHEN = GameRules.m_46189_(
            "sukuna_yuta_strengthen",
            JJKRGameRules.jjkrCategory(),
            GameRules.BooleanValue.m_46250_(false));

    private SukunaYutaRule() {
    }

    public static void touch() {
        // No-op accessor to force class initialization.
    }

    public static boolean isStrengthened(Level level) {
        // Always disabled; enforceDisabled resets the rule to false.
        return false;
    }

    public static void enforceDisabled(Level level) {
        // Levels with f_46443_ set are skipped, so the rule is only rewritten where that flag is
        // clear.
        if (level == null || level.f_46443_) {
            return;
        }

        GameRules rules = level.m_46469_();
        GameRules.BooleanValue value = rules.m_46170_(SUKUNA_YUTA_STRENGTHEN);
        // Writes only when the rule reads true, so a rule that is already off is left untouched;
        // the value of m_7654_() is passed along with false.
        if (value != null && value.m_46223_()) {
            value.m_46246_(false, level.m_7654_());
        }
    }
}
