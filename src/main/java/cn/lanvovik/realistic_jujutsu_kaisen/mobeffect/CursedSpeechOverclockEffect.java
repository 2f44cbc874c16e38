/*
 * Declares a harmful effect coloured 0xB0303C with no custom tick or attribute logic.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CursedSpeechOverclockEffect extends MobEffect {
    public CursedSpeechOverclockEffect() {
        super(MobEffectCategory.HARMFUL, 0xB0303C);
    }
}
