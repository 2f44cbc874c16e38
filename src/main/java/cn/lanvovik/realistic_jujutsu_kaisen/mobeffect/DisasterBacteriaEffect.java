/*
 * Beneficial effect with colour literal 0x4400, that is 0x004400 as RGB, and no overrides.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DisasterBacteriaEffect extends MobEffect {
    public DisasterBacteriaEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4400);
    }
}
