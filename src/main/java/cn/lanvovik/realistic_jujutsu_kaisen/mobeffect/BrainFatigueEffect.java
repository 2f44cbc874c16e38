/*
 * Declares a harmful mob effect coloured 0x9E9E9E that adds no behaviour to MobEffect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** 脑疲效果（负面） */
public class BrainFatigueEffect extends MobEffect {
    public BrainFatigueEffect() {
        super(MobEffectCategory.HARMFUL, 0x9E9E9E);
    }
}
