/*
 * Plain beneficial mob effect, colour 0x7B2FBE, inheriting every behaviour from the MobEffect
 * base.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DimensionalDistortionEffect extends MobEffect {
    public DimensionalDistortionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x7B2FBE);
    }
}
