/*
 * Declares a beneficial mob effect that holds only its category and packed RGB colour, with no
 * tick logic of its own.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HellSwordEffect extends MobEffect {
    public HellSwordEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B1A1A);
    }
}
