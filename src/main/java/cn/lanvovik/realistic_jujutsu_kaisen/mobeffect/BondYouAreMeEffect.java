/*
 * Plain beneficial effect, colour 0x8B00FF, adding no tick logic or modifiers to MobEffect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BondYouAreMeEffect extends MobEffect {
    public BondYouAreMeEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B00FF);
    }
}
