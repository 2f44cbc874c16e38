/*
 * Beneficial mob effect whose class only fixes its category and colour 0xFFD700.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ChaosSecondBarEffect extends MobEffect {
    public ChaosSecondBarEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // 金
    }
}
