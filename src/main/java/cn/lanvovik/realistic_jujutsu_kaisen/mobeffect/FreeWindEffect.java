/*
 * Declares a beneficial effect, colour 0xD4D84A, with only category and colour set.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FreeWindEffect extends MobEffect {

    public FreeWindEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD4D84A);
    }
}
