/*
 * Declares a beneficial mob effect coloured 0xB22222 that overrides no behaviour of MobEffect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BloodArmorEffect extends MobEffect {
    public BloodArmorEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB22222);
    }
}
