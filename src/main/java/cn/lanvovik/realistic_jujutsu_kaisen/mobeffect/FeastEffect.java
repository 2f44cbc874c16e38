/*
 * Beneficial mob effect, colour 0xD2691E, defining only category and colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FeastEffect extends MobEffect {

    public FeastEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xD2691E);
    }
}
