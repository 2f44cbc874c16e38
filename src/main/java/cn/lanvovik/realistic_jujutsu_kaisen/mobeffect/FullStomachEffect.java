/*
 * A beneficial mob effect with colour 0xE9967A and nothing beyond the MobEffect base.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FullStomachEffect extends MobEffect {
    public FullStomachEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xE9967A);
    }
}
