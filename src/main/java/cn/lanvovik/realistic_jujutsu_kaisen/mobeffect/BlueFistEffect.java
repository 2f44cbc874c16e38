/*
 * A beneficial mob effect with colour 0x4FA9FF and no overridden methods.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BlueFistEffect extends MobEffect {
    public BlueFistEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4FA9FF);
    }
}
