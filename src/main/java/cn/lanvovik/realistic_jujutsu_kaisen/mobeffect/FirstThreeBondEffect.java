/*
 * A beneficial effect coloured 0xFFD700 that adds no methods or modifiers to MobEffect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FirstThreeBondEffect extends MobEffect {
    public FirstThreeBondEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // 金
    }
}
